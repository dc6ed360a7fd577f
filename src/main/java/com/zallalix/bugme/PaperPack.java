/*
 * Manages paper packs, which are directories under the app-private "paper_packs" directory, each
 * with a papers.xml describing the pack and its papers. InstallPacksTask copies the built-in packs
 * from the APK assets, and InstallAddOnPackTask copies an add-on pack from a download directory;
 * both run in the background and set the shared static flags installingPacks and packsAvailable.
 * readPacks parses every pack directory into the static sPackList/sPackMap cache while holding a
 * one-permit semaphore. The lookup methods (getPaper, defaultPaper, readFlatList,
 * paperForSharedImage) read from that cache, and the default-mask getters expect it to already
 * hold a "built_in" pack.
 */
package com.zallalix.bugme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.urbanairship.iap.IAPManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaperPack {
	
	/**
	 * Names both the asset folder inside the APK and the private directory passed to getDir, so
	 * assets copy one-to-one into the same tree.
	 */
	public static final String ASSET_PATH = "paper_packs";
	private static final String TAG = "PaperPack";
	public static final String ENUMERATE_PAPER_PACKS = "enumerate pape packs";
	
	/**
	 * Subdirectory under a pack root; in this class it is used only to build the default
	 * transformed mask path.
	 */
	public static final String TRANSFORMED_MASKS_DIR = "transforms";
	
	public String mPackId;
	public String mName;
	public String mFileRoot;
	
	/**
	 * Cache filled by readPacks, where null means not yet read. The list keeps directory-listing
	 * order and the map is keyed by pack id, so of two packs with the same id both stay in the
	 * list but only the last is in the map.
	 */
	private static ArrayList<PaperPack> sPackList = null;
	private static HashMap<String,PaperPack> sPackMap = null;
	
	/**
	 * Computed lazily on first call and not reset anywhere in this class, so a forced re-read of
	 * the packs does not change them.
	 */
	private static String sDefaultMaskFilePath = null;
	private static String sDefaultTransformedMaskFilePath = null;
	private static String sDefaultMaskFileRoot = null;
	
	/**
	 * Papers in papers.xml order; mPaperMap is keyed by paper_id, where a repeated id keeps only
	 * the last paper.
	 */
	ArrayList<Paper> mPapers;
	private HashMap<String,Paper>mPaperMap = null;
	
	public PaperPack(){
		
	}
	
	/**
	 * Returns null while packs are installing or the installed build is out of date, so callers
	 * must handle null. Otherwise an unknown pack or paper id falls back to defaultPaper, which
	 * can itself return null.
	 */
	static public Paper getPaper(Context context,String pack, String paperId){
		Paper result;
		if (!PaperPack.packsAreUpToDate(context)){
			result = null;
		} else {
			// With force false this parses only when the cache is still empty.
			PaperPack.readPacks(context, false);
			PaperPack aPack = sPackMap.get(pack);
			if (aPack == null){
				result = PaperPack.defaultPaper(context);
			} else {
				result = aPack.mPaperMap.get(paperId);
				if (result == null){
					result = PaperPack.defaultPaper(context);
				}
			}
		}
		return result;
	}
	
	static public String defaultMaskFileName(){
		return "default_mask.png";
	}
	
	/**
	 * Precondition: the cache must hold a pack with id "built_in", or builtIn is null and this
	 * throws. For a built-in root R the result is R + "/default_mask.png".
	 */
	static public String defaultMaskFilePath(){
		if (sDefaultMaskFilePath== null){
			PaperPack builtIn = sPackMap.get("built_in");
			sDefaultMaskFilePath = builtIn.mFileRoot + "/" + defaultMaskFileName();
		}
		return sDefaultMaskFilePath;
	}
	
	static public String defaultMaskFileRoot(){
		if (sDefaultMaskFileRoot== null){
			PaperPack builtIn = sPackMap.get("built_in");
			sDefaultMaskFileRoot = builtIn.mFileRoot;
		}
		return sDefaultMaskFileRoot;
	}
	
	/**
	 * For a built-in root R this gives R + "/transforms/default_mask.png".
	 */
	static public String defaultTransformedMaskFilePath(){
		if (sDefaultTransformedMaskFilePath== null){
			PaperPack builtIn = sPackMap.get("built_in");
			sDefaultTransformedMaskFilePath = builtIn.mFileRoot + "/" + PaperPack.TRANSFORMED_MASKS_DIR + "/" + defaultMaskFileName();
		}
		return sDefaultTransformedMaskFilePath;
	}
	
	/**
	 * Starts from the hard-coded pair from initialBackground, and preferences can override the
	 * pack and the paper independently. It does not call readPacks, so the cache must already be
	 * loaded. A missing pack or paper is logged and gives null.
	 */
	static public Paper defaultPaper(Context context){
		Paper result = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ArrayList<String> initialBackground = PaperPack.initialBackground();
		ListIterator<String> iter = initialBackground.listIterator();
		// The list holds the pack id first, then the paper id.
		String packIdName = iter.next();
		String backgroundName = iter.next();
		packIdName = prefs.getString("defaultBackgroundPackName", packIdName);
		backgroundName = prefs.getString("defaultBackgroundPaperName", backgroundName);
		PaperPack aPack = sPackMap.get(packIdName);
		if (aPack == null) {
			EPLog.e(TAG,String.format("defaultpaper - pack %s missing ?",packIdName));
			EPLog.d(TAG,">>>>>>>>  Perhaps you need to run SwitchTargets to get the project assets right?  <<<<<<<<<");
		} else {
			result = aPack.mPaperMap.get(backgroundName);
			if (result == null){
				EPLog.e(TAG,String.format("defaultPaper - paper %s is missing from pack %s",backgroundName,packIdName));
			}
		}
		return result;		
	}
	
	/**
	 * Returns a new list on each call, ["built_in", "yellow"], so callers may change it freely.
	 */
	static public ArrayList<String> initialBackground(){
		ArrayList<String> result = new ArrayList<String>() ;
		result.add("built_in");
		result.add("yellow");
		return result;
	}
	
	
	/**
	 * Looks only in the "built_in" pack, for the first paper whose isPickPhotoAction() is true and
	 * whose mask name equals "generic_square_mask", ignoring case. If the loop ends without a
	 * match, the last paper seen is discarded and defaultPaper is returned.
	 */
	static public Paper paperForSharedImage(Context context){
		Paper result = null;
		PaperPack.readPacks(context,false);

		Iterator<PaperPack> ppIter = sPackList.iterator();
		while (ppIter.hasNext()){
			PaperPack aPack = ppIter.next();
			if (aPack.mPackId.equals("built_in")){
				Iterator<Paper> pIter = aPack.mPapers.iterator();
				while (pIter.hasNext()){
					result = pIter.next();
					if ((result!= null) && (result.isPickPhotoAction())){
						if ((result.mMaskFileName != null) && (result.mMaskFileName.equalsIgnoreCase("generic_square_mask"))){
							return result;
						}
					}
				}
			}
		}
		return PaperPack.defaultPaper(context);
	}
	
	/**
	 * Builds one list with the built-in pack's papers first, then every other pack's papers in
	 * cache order. Each pack is filtered by addPapers. Only the first pack with id "built_in" is
	 * placed up front.
	 */
	public static ArrayList<Paper> readFlatList(Context context,boolean showCamera){
		ArrayList<Paper> result = new ArrayList<Paper>();
		
		PaperPack.readPacks(context,false);
		
		Iterator<PaperPack> iter = sPackList.iterator();
		
		PaperPack builtInPack = null;
		while (iter.hasNext()){
			PaperPack aPack = iter.next();
			if (aPack.mPackId.equals("built_in")){
				builtInPack = aPack;
				break;
			}
		}
		if (builtInPack != null) PaperPack.addPapers(result, builtInPack, showCamera,context);
		
		iter = sPackList.iterator();
		while (iter.hasNext()){
			PaperPack aPack = iter.next();
			if (!aPack.mPackId.equals("built_in")){
				PaperPack.addPapers(result,aPack, showCamera,context);
			}
		}

		return result;
	}

	static private void addPapers(ArrayList<Paper> paperList,PaperPack aPack, boolean showCamera,Context context){
		String packName = aPack.mPackId;
		EPLog.d(TAG,String.format("adding pack %s",packName));
		ListIterator<Paper>iter = aPack.mPapers.listIterator();
		while (iter.hasNext()){
			Paper aPaper = iter.next();
			// actionable papers only when asked for, and camera ones only with a camera
			if  ((aPaper.mAction == null) ||
					(showCamera && !(aPaper.isCameraAction() && !Utils.isCameraAvailable(context)))) {
				// Example: with showCamera true on a device without a camera, a camera-action
				// paper gives !(true && true) = false and is skipped. With showCamera false, any
				// paper that has an action is skipped.
				paperList.add(aPaper);
			}
		}
	}
	
	/**
	 * Writes a listing of the given private directory into enumerations.txt inside that directory,
	 * replacing earlier contents, then returns a read-only descriptor for it. Output looks like
	 * <paper_packs><paper_pack path="…/built_in"><pack_file
	 * name="papers.xml"/></paper_pack></paper_packs>, where path is the full directory path. Any
	 * exception gives null.
	 */
	public static ParcelFileDescriptor enumeratePaperPacks(Context context,String asset_path){
		File paper_packs_dir = context.getDir(asset_path, Context.MODE_PRIVATE);
		File enumerationsFile = new File(paper_packs_dir,"enumerations.txt");
		FileOutputStream fos;
		File[] sub_dirs = paper_packs_dir.listFiles();
		try {
			if (!enumerationsFile.exists()){
				enumerationsFile.createNewFile();
			}
			fos = new FileOutputStream(enumerationsFile);
			String preamble = "<paper_packs>";
			fos.write(preamble.getBytes());
			for(int i = 0 ; i < sub_dirs.length;i++){
				// The listing is taken before the file is created, so enumerations.txt shows up
				// only on later calls; this check keeps it out of the output.
				if (!sub_dirs[i].getName().equals("enumerations.txt")){
					String header =  "<paper_pack path=\"" + sub_dirs[i] + "\">";
					fos.write(header.getBytes());
					File[] files = sub_dirs[i].listFiles();
					for (int j = 0; j< files.length;j++){
						EPLog.d(TAG,"found pack file - " + files[j].getPath());
						String packFile = "<pack_file name=\"" + files[j].getName() + "\"/>";
						fos.write(packFile.getBytes());
					}
					String footer = "</paper_pack>"; 
					fos.write(footer.getBytes());
				}
				
			}
			String postamble = "</paper_packs>";
			fos.write(postamble.getBytes());
			fos.close();
			if (!enumerationsFile.exists()){
				EPLog.d(TAG,"failed to create enumerations file");
			}
			return ParcelFileDescriptor.open(enumerationsFile, ParcelFileDescriptor.MODE_READ_ONLY );
		} catch (FileNotFoundException e) {
			return null;
			
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses the stream as XML and only logs values it finds. It builds no packs and changes no
	 * state, and parse errors are rethrown as RuntimeException.
	 */
	private static void importPacks(InputStream stream){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		Document dom;
		try {
			db = dbf.newDocumentBuilder();
			dom = db.parse(stream);
			NodeList nl = dom.getElementsByTagName("paper_packs");
			Node root = nl.item(0);
			NamedNodeMap packsNodes = root.getAttributes();
			for(int i = 0; i< packsNodes.getLength();i++){
				Node aNode = packsNodes.item(i);
				String name = aNode.getNodeName();
				if (name.equalsIgnoreCase("paper_pack")){
					NamedNodeMap paperPackNode = aNode.getAttributes();
					for (int j = 0;j<paperPackNode.getLength();j++){
						Node packNode = paperPackNode.item(j);
						String packNodeName = packNode.getNodeName();
						if (packNodeName.equalsIgnoreCase("path")){
							EPLog.d(TAG,"parsed out pack path = " + packNode.getNodeValue());
						} else if (packNodeName.equalsIgnoreCase("pack_file")){
							NamedNodeMap packFiles = packNode.getAttributes();
							for (int k = 0; k < packFiles.getLength(); k++){
								Node packFile = packFiles.item(j);
								String packFileName = packFile.getNodeName();
								if (packFileName.equalsIgnoreCase("name")){
									EPLog.d(TAG,"parsed out filename = " + packFile.getNodeValue());
								}
							}
						}
						
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * With force true, the list and map are replaced and rebuilt from every subdirectory. Any
	 * exception, such as an interrupted acquire or the RuntimeException from a malformed
	 * papers.xml, is caught silently. In that case the cache keeps only the packs read before the
	 * failure.
	 */
	static public void readPacks(Context context, boolean force){
		 
		try {
			readingPacksSemaphore.acquire();
			try {
				if ((sPackList == null) || (force)){
					sPackList = new ArrayList<PaperPack>();
					sPackMap = new HashMap<String,PaperPack>();
					File paper_packs_dir = context.getDir(ASSET_PATH, Context.MODE_PRIVATE);
					File[] sub_dirs = paper_packs_dir.listFiles();
					for(int i = 0 ; i < sub_dirs.length;i++){
						PaperPack aPack = readPack(sub_dirs[i]);
						// A plain file, such as enumerations.txt, is no pack.
						if (aPack != null){
							sPackList.add(aPack);
							sPackMap.put(aPack.mPackId, aPack);
						}
					}
				}
			} finally {
				// Releasing in finally lets a failed parse still free the permit, so later reads
				// are not blocked.
				readingPacksSemaphore.release();
			}
		} catch (Exception e){
			
		}
		
	}

	/**
	 * Counts every entry in the packs directory, including enumerations.txt if it exists, so more
	 * than one entry is taken to mean add-on packs. Any exception gives false.
	 */
	public static boolean seemToHaveBoughtPacks(Context context){
		boolean result = false;
		try {
			File paper_packs_dir = context.getDir(ASSET_PATH, Context.MODE_PRIVATE);
			File[] sub_dirs = paper_packs_dir.listFiles();
			if (sub_dirs.length > 1){  // we expect built in plus new ones
				result = true;
			}
		} catch (Exception e){
			
		}
		return result;
	}
	
	/**
	 * A subdirectory without papers.xml, or a plain file, fails to open. The stack trace is
	 * printed and null is returned. The stream is closed in finally even when parsing throws.
	 */
	private static PaperPack readPack(File subdir){
		BufferedInputStream bis = null;
		File pack_details = null;
		PaperPack returnable = null;
		try {
			pack_details = new File(subdir,"papers.xml");
			bis = new BufferedInputStream(new FileInputStream(pack_details));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bis != null){
			try {
				returnable = parseStream(bis, subdir.getPath());
			} finally {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return returnable;
	}
	
	/**
	 * Reads pack_id and name from the first <paper_pack> element, then builds a Paper from every
	 * <paper> element in the document. Attribute names match case-insensitively, and unknown
	 * attributes are ignored. A text_* value that is not a number throws NumberFormatException,
	 * which is rethrown as RuntimeException, as is any XML error.
	 */
	private static PaperPack parseStream(InputStream stream,String location){

		PaperPack returnable = new PaperPack();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		Document dom;
		returnable.mPapers = new ArrayList<Paper>();
		returnable.mPaperMap = new HashMap<String, Paper>();
		
		try {
			db = dbf.newDocumentBuilder();
			dom = db.parse(stream);
			NodeList nl = dom.getElementsByTagName("paper_pack");
			Node root = nl.item(0);
			NamedNodeMap packAttributes = root.getAttributes();
			for (int j = 0; j <packAttributes.getLength();j++){
				Node attribute = packAttributes.item(j);
				String aName = attribute.getNodeName();
				if (aName.equalsIgnoreCase("pack_id")){
					returnable.mPackId = attribute.getNodeValue();
				}else if (aName.equalsIgnoreCase("name")){
					returnable.mName = attribute.getNodeValue();
				}
			}

			nl = dom.getElementsByTagName("paper");
			Paper tmpPaper;
			for(int i = 0; i < nl.getLength();i++){
				tmpPaper = new Paper();
				tmpPaper.mFileRoot = location;
				// Works only because the pack attributes are read above, before the papers.
				tmpPaper.mPackId = returnable.mPackId;
				NamedNodeMap paperAttributes = nl.item(i).getAttributes();
				for (int j = 0; j <paperAttributes.getLength();j++){
					Node attribute = paperAttributes.item(j);
					String aName = attribute.getNodeName();
					if (aName.equalsIgnoreCase("paper_id")){
						tmpPaper.mPaperId = attribute.getNodeValue();
					} else if (aName.equalsIgnoreCase("name")){
						tmpPaper.mName = attribute.getNodeValue();
					} else if (aName.equalsIgnoreCase("action")){
						tmpPaper.mAction = attribute.getNodeValue();
					} else if (aName.equalsIgnoreCase("paper_file")){
						tmpPaper.mPaperFileName = attribute.getNodeValue();
					} else if (aName.equalsIgnoreCase("mask_file")){
						tmpPaper.mMaskFileName = attribute.getNodeValue();
					} else if (aName.equalsIgnoreCase("thumb_file")){
						tmpPaper.mThumbFileName = attribute.getNodeValue();
					} else if (aName.equalsIgnoreCase("text_colour")){
						tmpPaper.mTextColor = attribute.getNodeValue();
					} else if (aName.equalsIgnoreCase("pen_colour")){
						tmpPaper.mPenColor = attribute.getNodeValue();
					} else if (aName.equalsIgnoreCase("text_left")){
						tmpPaper.mTextRect.left = Float.valueOf(attribute.getNodeValue());
					} else if (aName.equalsIgnoreCase("text_top")){
						tmpPaper.mTextRect.top = Float.valueOf(attribute.getNodeValue());
					} else if (aName.equalsIgnoreCase("text_right")){
						tmpPaper.mTextRect.right = Float.valueOf(attribute.getNodeValue());
					} else if (aName.equalsIgnoreCase("text_bottom")){
						tmpPaper.mTextRect.bottom = Float.valueOf(attribute.getNodeValue());
					}
				}
				// Runs after all of this paper's attributes are set.
				tmpPaper.setDefaults();
				returnable.mPapers.add(tmpPaper);
				// A paper without paper_id is stored under the null key, which HashMap accepts.
				returnable.mPaperMap.put(tmpPaper.mPaperId, tmpPaper);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		if (returnable != null){
			returnable.mFileRoot = location ;
		}
		return returnable;

	}

	/**
	 * packsAvailable becomes true once the stored install version matches the build or an install
	 * task finishes. installingPacks is true while an install task is pending or running.
	 */
	private static boolean packsAvailable = false;
	private static boolean installingPacks = false;
	private static void broadcastPacksInstalled(){
	}
	/**
	 * One permit and fair ordering, so concurrent readPacks calls rebuild the cache one at a time,
	 * in arrival order.
	 */
	public static Semaphore readingPacksSemaphore = new Semaphore(1, true);
	public static boolean packsAreAvailable(){
		return PaperPack.packsAvailable;
	}
	/**
	 * Returns true at once when packsAvailable is set, and false while installing. Otherwise it
	 * compares the stored paperInstallVersion (0 if never stored) with the build number. Example:
	 * build 42 with stored 41 gives false, so the built-in packs need installing. Stored 42 sets
	 * packsAvailable and gives true.
	 */
	public static boolean packsAreUpToDate(Context context){
		boolean result = true;
		if (!PaperPack.packsAvailable){
			if (PaperPack.installingPacks){
				result = false;
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				int installVersion = prefs.getInt("paperInstallVersion", 0);
				int buildNumber = Prefs.getBuildNumber(context);
				if (buildNumber > installVersion) {
					result = false;
				} else {
					PaperPack.packsAvailable = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * The installingPacks guard means repeated calls start only one task; the task clears the flag
	 * when it finishes.
	 */
	public static void installBuiltInPacks(Context context){
		if (!PaperPack.installingPacks){
			PaperPack.installingPacks = true;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			InstallPacksTask installer = new InstallPacksTask(context,prefs);
			installer.execute();
		}
	}
	
	/**
	 * Checks only that the directory exists, not that it holds a readable papers.xml.
	 */
	public static boolean packIsInstalled(Context context,String packId){
		File paper_packs_dir = context.getDir(PaperPack.ASSET_PATH, Context.MODE_PRIVATE);
		File packDir = new File(paper_packs_dir,packId);
		return packDir.exists();
	}
	
	/**
	 * The source directory is IAPManager's download path, relative to external storage or the app
	 * files directory.
	 */
	public static void InstallAddOnPack(Context context, String packId){
		EPLog.i(TAG, String.format("InstallAddOnPack() installing pack %s from %s",packId,IAPManager.shared().getDownloadPath()));
		InstallAddOnPackTask installer = new InstallAddOnPackTask(context,IAPManager.shared().getDownloadPath(),packId);
		installer.execute();
	}
	
	
	
	/**
	 * The top-level destination is not cleared first, but nested directories are cleared by
	 * copyAssets' recursion. Returns false when the asset folder lists no entries or listing
	 * fails.
	 */
	private static boolean copyPaperPackAssets(Context context) {
		File destinationAssetDir = context.getDir(ASSET_PATH, Context.MODE_PRIVATE);
		return copyAssets(context, destinationAssetDir, ASSET_PATH,false);
	}
	
	public static File getPackDir(Context context,String packId){
		File paper_packs_dir = context.getDir(PaperPack.ASSET_PATH, Context.MODE_PRIVATE);
		return new File(paper_packs_dir,packId);
	}
	
	private static void copyAddOnPack(Context context,String srcPackRelativePath,String packId) {
		File destinationPacksDir = context.getDir(ASSET_PATH, Context.MODE_PRIVATE);
		File destinationAssetDir = new File(destinationPacksDir,packId);	
		
		EPLog.i(TAG,String.format("copyAddOnPack() - id  %s from %s",packId,srcPackRelativePath));
		
		if (destinationAssetDir.exists()){
			deleteFolderContents(destinationAssetDir,true);
		} else {
			destinationAssetDir.mkdirs();	
		}
		EPLog.i(TAG,"copyAddOnPack() - sorted out directories");
		String root;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + srcPackRelativePath;
		} else {
			root = context.getFilesDir() + File.separator + srcPackRelativePath;
		}
		EPLog.i(TAG,String.format("copyAddOnPack() - copying from %s",root));
		File fileHandle = new File(root,packId);
		String[] fromAssets = fileHandle.list();	
		
		for(int i = 0; i<fromAssets.length;i++){
			if (assetRequired(fromAssets,i)){
				InputStream strm = null;
				try {
					File nestedAsset = new File(fileHandle,fromAssets[i]);
					if (!nestedAsset.isDirectory()){
					  strm = new BufferedInputStream(new FileInputStream(nestedAsset));
					}
				} catch (IOException e) {
					EPLog.e(TAG,"copyAddOnPack - exception on open",e);
					strm = null;
				}
				if (strm != null){
					EPLog.i(TAG,"copyAddOnPack() - Copying " + fromAssets[i] + " to " + destinationAssetDir.getPath());
					AssetImporter importer = new AssetImporter(destinationAssetDir, fromAssets[i], strm);
					importer.doImport();
					try {
						strm.close();
					} catch (IOException e) {
						EPLog.e(TAG,"copyAsset - exception on import",e);
					}
				}
			}			
		}
		EPLog.i(TAG, String.format("copyAddOnPack() - id  about to clean up %s", root));
		deleteFolderContents(fileHandle,false);
		EPLog.i(TAG, "copyAddOnPack() - clean up finished");
	}
	
	/**
	 * Recursive, and returns true only when the asset path lists at least one entry. Example:
	 * "paper_packs/built_in/papers.xml" lists nothing, so the recursive call returns false and the
	 * file is copied into the parent destination. Nested destination directories are cleared
	 * before copying, so stale files there are removed.
	 */
	private static boolean copyAssets(Context context,File destinationAssetDir,String fileName,boolean clearBeforeCopy) {
		String[] fromAssets;
		try {
			fromAssets = context.getAssets().list(fileName);
		} catch (IOException e) {
			EPLog.e(TAG,"copyAssets - exception",e);
			return false;
		}

		boolean result = false;

		if (destinationAssetDir.exists() & clearBeforeCopy){
			deleteFolderContents(destinationAssetDir,true);
		}

		int i;
		for(i = 0; i<fromAssets.length;i++){

			String directoryName = fileName +  "/" + fromAssets[i];

			// a plain file lists no children, so it is copied directly
			boolean isDirectory = copyAssets(context,new File(destinationAssetDir,fromAssets[i]),directoryName,true);
			if (!isDirectory){
				if (assetRequired(fromAssets,i)){
					copyAsset(context,destinationAssetDir, directoryName, fromAssets[i]);
				}
			}
		}
		// After the loop i equals the entry count, so this tests for a non-empty listing.
		if (i>0){
			result = true;
		}
		return result;
	}

	private static boolean assetRequired(String[] fromAssets, int i) {
		boolean result = true;
		if (!hiresAssetName(fromAssets[i])){
			for (int j = 0;j< fromAssets.length;j++){
				if (j!= i){  // don't match this very asset
					if (fromAssets[j].startsWith(fromAssets[i].substring(0,fromAssets[i].length()-4))){
						// same start
						if ((fromAssets[j].length() == fromAssets[i].length() + 3) &&
						    (fromAssets[j].substring(fromAssets[i].length()-4,fromAssets[j].length()).equalsIgnoreCase("@2x.png"))){
							// same root - 2x
							result = false;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	private static boolean hiresAssetName(String assetName){
		return ((assetName.length()>7) &&(assetName.substring(assetName.length()-7,assetName.length()).equalsIgnoreCase("@2x.png")));
	}

	/**
	 * keepDir true keeps the directory itself and removes only what is inside it. Children are
	 * always deleted, and a plain file (list() gives null) is simply deleted.
	 */
	private static void deleteFolderContents(File directory,boolean keepDir) {
		String[] children = directory.list();
		if ((children != null) && (children.length>0)){		
			for (int i =0 ; i < children.length; i++){
				String childName = children[i];
				File child = new File(directory,childName);
				deleteFolderContents(child,false);
			}
		}
		if ((!keepDir)){
			EPLog.d(TAG, String.format("deleteFolderContents() - deleting %s",directory.getAbsolutePath()));
			if (!(directory.delete())){
				EPLog.d(TAG, "deleteFolderContents() - failed");
			}
		}
	}

	/**
	 * Creates the destination directory if needed, opens the asset by its path and hands the
	 * stream to AssetImporter under destFileName. A failed open is logged and nothing is copied.
	 */
	private static void copyAsset(Context context, File destinationDir,String src,String destFileName) {
		if (!destinationDir.exists()) 
			destinationDir.mkdirs();
		InputStream strm = null;
		try {
			strm = context.getAssets().open(src);
		} catch (IOException e) {
			EPLog.e(TAG,"copyAsset - exception on open",e);
			strm = null;
		}
		if (strm != null){
			EPLog.i(TAG,"copyAsset() - Copying " + src + " to " + destFileName);
			AssetImporter importer = new AssetImporter(destinationDir, destFileName, strm);
			importer.doImport();
			try {
				strm.close();
			} catch (IOException e) {
				EPLog.e(TAG,"copyAsset - exception on import",e);
			}
		}

	}

	
	/**
	 * Copies the built-in assets in the background. paperInstallVersion is set to the current
	 * build only when the copy succeeds. PACKS_INSTALLED is broadcast and the packs are marked
	 * available whether or not it succeeded.
	 */
	public static class InstallPacksTask extends AsyncTask<Void, Void, Integer>{

		Context mContext = null;
		SharedPreferences mPrefs = null;

		public InstallPacksTask(Context context,SharedPreferences prefs){
			mContext = context;
			mPrefs = prefs;
		}

		@Override
		protected void onPreExecute(){

		}

		@Override
		protected Integer doInBackground(Void... parms) {
			boolean assetsCopied = PaperPack.copyPaperPackAssets(mContext);
			if (assetsCopied){
				SharedPreferences.Editor e = mPrefs.edit();
				e.putInt("paperInstallVersion", Prefs.getBuildNumber(mContext));
				e.commit();
			} else {
				EPLog.e(TAG,"InstallPacksTask - failed to copy assets");
			}
			Intent intent = new Intent();
			intent.setAction("com.zallalix.bugme.PACKS_INSTALLED");
			mContext.sendBroadcast(intent);
			// Both flags are reset here on the background thread, before onPostExecute runs.
			installingPacks = false;
			packsAvailable = true;
			// The context is cleared here, so onPostExecute must not use it.
			mContext = null;
			return 1;
		}



		@Override
		protected void onPostExecute(Integer result) {
			mContext = null;
		}
	}

	/**
	 * onPreExecute runs on the UI thread and marks packs unavailable and installing, so getPaper
	 * returns null during the copy. doInBackground copies the pack and forces a cache rebuild.
	 * onPostExecute broadcasts the end and marks the app unlocked, so unlike InstallPacksTask it
	 * keeps mContext until then.
	 */
	public static class InstallAddOnPackTask extends AsyncTask<Void, Void, Integer>{

		Context mContext = null;
		String mPackPath = null;
		String mPackId = null;

		public InstallAddOnPackTask(Context context, String packPath, String packId){
			mContext = context;
			mPackPath = packPath;
			mPackId = packId;
		}

		@Override
		protected void onPreExecute(){
			packsAvailable = false;
			installingPacks  = true;
			EPLog.i(TAG, String.format("InstallAddOnPackTask.onPreExecute() - about to install pack with id  %s",mPackId));
			Intent intent = new Intent();
			intent.setAction("com.zallalix.bugme.ADD_ON_PACK_INSTALL_STARTED");
			mContext.sendBroadcast(intent);
		}

		@Override
		protected Integer doInBackground(Void... parms) {
			EPLog.i(TAG, String.format("InstallAddOnPackTask.doInBackground() - about to copy pack with id  %s from %s",mPackId,mPackPath));
			PaperPack.copyAddOnPack(mContext,mPackPath,mPackId);
			EPLog.i(TAG, String.format("InstallAddOnPackTask.doInBackground() - coped pack with id  %s about to readPacks",mPackId));
			
			// force true makes the cache pick up the newly copied pack instead of returning the
			// old list.
			PaperPack.readPacks(mContext, true);
			EPLog.i(TAG, "InstallAddOnPackTask.doInBackground() packs read");
			
			packsAvailable = true;
			installingPacks = false;
			return 1;
		}



		@Override
		protected void onPostExecute(Integer result) {
			EPLog.i(TAG, String.format("InstallAddOnPackTask.onPostExecute() - about to install pack with id - %s",mPackId));
			Intent intent = new Intent();
			intent.setAction("com.zallalix.bugme.ADD_ON_PACK_INSTALL_ENDED");
			mContext.sendBroadcast(intent);
			EPLog.i(TAG, "InstallAddOnPackTask.onPostExecute() - about to setUnlocked");
			 
			Prefs.setUnlocked(mContext);
			mContext = null;			
		}
	}
	
}
