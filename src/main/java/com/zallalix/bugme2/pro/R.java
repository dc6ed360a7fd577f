package com.zallalix.bugme2.pro;

public final class R {
    public static final class anim {
        public static final int animation_slide_left=0x7f040000;
        public static final int animation_slide_right=0x7f040001;
        public static final int slide_left=0x7f040002;
        public static final int slide_right=0x7f040003;
    }
    public static final class array {
        public static final int ledcolour_items=0x7f060000;
        public static final int ledcolour_mono_items=0x7f060002;
        public static final int ledcolour_mono_values=0x7f060003;
        public static final int ledcolour_values=0x7f060001;
        public static final int nagtime_items=0x7f060004;
        public static final int nagtime_values=0x7f060005;
        public static final int snoozedelay_items=0x7f060006;
        public static final int snoozedelay_values=0x7f060007;
    }
    public static final class attr {
        public static final int actionbarCompatTitleStyle=0x7f010000;
        public static final int actionbarCompatItemStyle=0x7f010001;
        public static final int actionbarCompatItemHomeStyle=0x7f010002;
        public static final int actionbarCompatProgressIndicatorStyle=0x7f010003;
        public static final int maskDrawable=0x7f010004;
        public static final int borderDrawable=0x7f010005;
        public static final int labelerClass=0x7f010006;
        public static final int labelerFormat=0x7f010007;
        public static final int childWidth=0x7f010008;
        public static final int childHeight=0x7f010009;
        public static final int icon=0x7f01000a;
        public static final int facebook_icon=0x7f01000b;
    }
    public static final class color {
        public static final int actionbar_title_color=0x7f070000;
    }
    public static final class dimen {
        public static final int sizecat=0x7f080000;
        public static final int actionbar_compat_height=0x7f080001;
        public static final int actionbar_compat_button_width=0x7f080002;
        public static final int actionbar_compat_button_home_width=0x7f080003;
        public static final int app_widget_note_size=0x7f080005;
        public static final int app_widget_note_size_large=0x7f080006;
        public static final int app_widget_note_text_size=0x7f080007;
        public static final int note_board_border_width=0x7f080004;
        public static final int note_board_note_size=0x7f080008;
        public static final int note_board_note_margin=0x7f080009;
        public static final int note_board_note_text_size=0x7f08000a;
        
        public static final int scroll_view_top_margin=0x7f08000b;
        public static final int scroll_view_side_margin=0x7f08000c;
        public static final int scroll_view_bottom_margin=0x7f08000d;
        
        public static final int note_editor_side_margin=0x7f08000e;
        public static final int note_editor_top_margin=0x7f08000f;
        public static final int note_editor_alert_time_text_size=0x7f080010;
        public static final int note_editor_alert_time_text_padding=0x7f080011;
        
        public static final int buy_button_height=0x7f080012;
        public static final int buy_button_text_size=0x7f080013;
        
        public static final int cork_frame_padding=0x7f080014;
        
        public static final int tool_bar_button_width=0x7f080015;
        public static final int tool_bar_button_height=0x7f080016;
        public static final int tool_bar_inter_button_margin=0x7f080017;
        public static final int tool_bar_left_padding=0x7f080018;
        public static final int tool_bar_right_padding=0x7f080019;
        public static final int tool_bar_margin_top=0x7f08001A;
    }
    public static final class drawable {
        public static final int actionbar_compat_item=0x7f020000;
        public static final int actionbar_compat_item_focused=0x7f020001;
        public static final int actionbar_compat_item_pressed=0x7f020002;
        public static final int actionbar_shadow=0x7f020003;
        public static final int add_icon=0x7f020004;
        public static final int alarm=0x7f020005;
        public static final int alert_time_background=0x7f020006;
        public static final int app_widget_preview=0x7f020007;
        public static final int app_widget_preview_large=0x7f020008;
        public static final int black=0x7f020009;
        public static final int black_thick=0x7f02000a;
        public static final int blue=0x7f02000b;
        public static final int blue_thick=0x7f02000c;
        public static final int btn_alarm=0x7f02000d;
        public static final int btn_alarm_normal=0x7f02000e;
        public static final int btn_alarm_pressed=0x7f02000f;
        public static final int btn_alarm_selected=0x7f020010;
        public static final int btn_circle_highlight=0x7f020011;
        public static final int btn_circle_normal=0x7f020012;
        public static final int btn_circle_pressed=0x7f020013;
        public static final int btn_circle_selected=0x7f020014;
        public static final int btn_circle_selected_highlight=0x7f020015;
        public static final int btn_day_highlight=0x7f020016;
        public static final int btn_day_highlight_disabled=0x7f020017;
        public static final int btn_day_normal=0x7f020018;
        public static final int btn_day_pressed=0x7f020019;
        public static final int btn_day_selected=0x7f02001a;
        public static final int btn_day_selected_highlight=0x7f02001b;
        public static final int btn_day_selected_highlight_disabled=0x7f02001c;
        public static final int btn_day_today=0x7f02001d;
        public static final int btn_day_weekend=0x7f02001e;
        public static final int btn_mode=0x7f02001f;
        public static final int btn_pen_normal=0x7f020020;
        public static final int btn_pen_not_selected_focused=0x7f020021;
        public static final int btn_pen_pressed=0x7f020022;
        public static final int btn_pen_selected_focused=0x7f020023;
        public static final int btn_pen_selected_not_focused=0x7f020024;
        public static final int button_left=0x7f020025;
        public static final int button_left_normal=0x7f020026;
        public static final int button_left_pressed=0x7f020027;
        public static final int button_left_selected=0x7f020028;
        public static final int button_right=0x7f020029;
        public static final int button_right_normal=0x7f02002a;
        public static final int button_right_pressed=0x7f02002b;
        public static final int button_right_selected=0x7f02002c;
        public static final int close=0x7f02002d;
        public static final int cork_frame=0x7f02002e;
        public static final int cork_tile=0x7f02002f;
        public static final int cork_tile_background=0x7f020030;
        public static final int divider_horizontal_bright=0x7f020031;
        public static final int dock_horizontal=0x7f020032;
        public static final int dock_horizontal_extended=0x7f020033;
        public static final int dock_vertical=0x7f020034;
        public static final int ep_left_btn=0x7f020035;
        public static final int ep_left_btn_disabled=0x7f020036;
        public static final int ep_left_btn_normal=0x7f020037;
        public static final int ep_left_btn_pressed=0x7f020038;
        public static final int ep_left_btn_selected=0x7f020039;
        public static final int ep_popup_btn=0x7f02003a;
        public static final int ep_popup_btn_normal=0x7f02003b;
        public static final int ep_popup_btn_pressed=0x7f02003c;
        public static final int ep_popup_btn_selected=0x7f02003d;
        public static final int ep_right_btn=0x7f02003e;
        public static final int ep_right_btn_disabled=0x7f02003f;
        public static final int ep_right_btn_normal=0x7f020040;
        public static final int ep_right_btn_pressed=0x7f020041;
        public static final int ep_right_btn_selected=0x7f020042;
        public static final int facebook_icon=0x7f020043;
        public static final int font_button=0x7f020044;
        public static final int font_button_focused=0x7f020045;
        public static final int font_button_normal=0x7f020046;
        public static final int font_button_pressed=0x7f020047;
        public static final int glow_horizontal=0x7f020048;
        public static final int glow_horizontal_focused=0x7f020049;
        public static final int glow_horizontal_pressed=0x7f02004a;
        public static final int glow_horizontal_unfocused=0x7f02004b;
        public static final int glow_vertical=0x7f02004c;
        public static final int glow_vertical_focused=0x7f02004d;
        public static final int glow_vertical_pressed=0x7f02004e;
        public static final int glow_vertical_unfocused=0x7f02004f;
        public static final int green=0x7f020050;
        public static final int green_thick=0x7f020051;
        public static final int ic_action_refresh=0x7f020052;
        public static final int ic_action_search=0x7f020053;
        public static final int ic_action_share=0x7f020054;
        public static final int ic_contact_picture=0x7f020055;
        public static final int ic_home=0x7f020056;
        public static final int ic_launcher=0x7f020057;
        public static final int ic_menu_about=0x7f020058;
        public static final int ic_menu_color=0x7f020059;
        public static final int ic_menu_eraser=0x7f02005a;
        public static final int ic_menu_new=0x7f02005b;
        public static final int ic_menu_pen=0x7f02005c;
        public static final int ic_menu_share=0x7f02005d;
        public static final int ic_menu_text=0x7f02005e;
        public static final int icon=0x7f02005f;
        public static final int icon_alarm=0x7f020060;
        public static final int icon_buy_menu=0x7f020061;
        public static final int icon_colors=0x7f020062;
        public static final int icon_facebook=0x7f020063;
        public static final int icon_font_cycle=0x7f020064;
        public static final int icon_font_down=0x7f020065;
        public static final int icon_font_pick=0x7f020066;
        public static final int icon_font_up=0x7f020067;
        public static final int icon_large=0x7f020068;
        public static final int icon_menu_about=0x7f020069;
        public static final int icon_menu_new=0x7f02006a;
        public static final int icon_menu_settings=0x7f02006b;
        public static final int icon_pages=0x7f02006c;
        public static final int icon_paint=0x7f02006d;
        public static final int icon_pen=0x7f02006e;
        public static final int icon_rubber=0x7f02006f;
        public static final int icon_share=0x7f020070;
        public static final int icon_to_cork=0x7f020071;
        public static final int left_shadow=0x7f020072;
        public static final int note_list_alert_icon=0x7f020073;
        public static final int note_preview_background=0x7f020074;
        public static final int orange=0x7f020075;
        public static final int orange_thick=0x7f020076;
        public static final int preview_border=0x7f020077;
        public static final int preview_cork_tile=0x7f020078;
        public static final int purple=0x7f020079;
        public static final int purple_thick=0x7f02007a;
        public static final int red=0x7f02007b;
        public static final int red_thick=0x7f02007c;
        public static final int right_shadow=0x7f02007d;
        public static final int scribble_background=0x7f02007e;
        public static final int slider_back=0x7f02007f;
        public static final int slider_button_text_color=0x7f020080;
        public static final int text_background=0x7f020081;
        public static final int text_background_yellow=0x7f020082;
        public static final int thumbnail_icon=0x7f020083;
        public static final int toolbar_background=0x7f020084;
        public static final int trash_can=0x7f020085;
        public static final int two_by_two_widget_frame=0x7f020086;
        public static final int white=0x7f020087;
        public static final int white_thick=0x7f020088;
        public static final int white_thumb=0x7f020089;
        public static final int widget_background=0x7f02008a;
        public static final int widget_icon=0x7f02008b;
        public static final int yellow=0x7f02008c;
        public static final int yellow_thick=0x7f02008d;
    }
    public static final class id {
        public static final int AboutOKButton=0x7f09000a;
        public static final int AppNameTextView=0x7f090006;
        public static final int BugMeInMarketButton=0x7f09002c;
        public static final int ButtonPreviewClear=0x7f09004b;
        public static final int ButtonPreviewSnooze=0x7f09004c;
        public static final int ButtonPreviewView=0x7f09004d;
        public static final int ContactSupportButton=0x7f090009;
        public static final int CopyrightTextView=0x7f090008;
        public static final int CorkSpacer=0x7f090047;
        public static final int LeftSpacer=0x7f090038;
        public static final int LinearLayout01=0x7f090005;
        public static final int NewNoteButton=0x7f090015;
        public static final int NoteBodyLayout=0x7f090033;
        public static final int NoteEditorLayout=0x7f090019;
        public static final int NoteEditorScrollView=0x7f090032;
        public static final int NoteTextView=0x7f090035;
        public static final int NoteToolbar=0x7f090037;
        public static final int NoteToolbarRight=0x7f090045;
        public static final int RightSpacer=0x7f090040;
        public static final int ScribbleView=0x7f090034;
        public static final int SilentOkButton=0x7f09002d;
        public static final int VersionTextView=0x7f090007;
        public static final int actionbar_compat=0x7f090000;
        public static final int actionbar_compat_item_refresh=0x7f090003;
        public static final int actionbar_compat_item_refresh_progress=0x7f090002;
        public static final int actionbar_compat_title=0x7f090001;
        public static final int appwidget_layout=0x7f09000b;
        public static final int buttonAlarm=0x7f09003e;
        public static final int buttonBackgrounds=0x7f09003c;
        public static final int buttonColours=0x7f09003b;
        public static final int buttonPaint=0x7f090039;
        public static final int buttonShare=0x7f09003d;
        public static final int buttonText=0x7f09003a;
        public static final int buttonToCork=0x7f090046;
        public static final int buttonTrash=0x7f09003f;
        public static final int dateIsInPastText=0x7f09001c;
        public static final int dateSliderButLayout=0x7f090021;
        public static final int dateSliderCancelButton=0x7f090023;
        public static final int dateSliderContainer=0x7f09001e;
        public static final int dateSliderLayout=0x7f090020;
        public static final int dateSliderOkButton=0x7f090022;
        public static final int dateSliderTitleText=0x7f09001f;
        public static final int detail_buy=0x7f090053;
        public static final int detail_item_product_description=0x7f090054;
        public static final int detail_item_product_filesize=0x7f090051;
        public static final int detail_item_product_icon=0x7f09004e;
        public static final int detail_item_product_preview=0x7f090055;
        public static final int detail_item_product_price=0x7f090052;
        public static final int detail_item_product_revision=0x7f090050;
        public static final int detail_item_product_title=0x7f09004f;
        public static final int fontBigger=0x7f090043;
        public static final int fontCycle=0x7f090044;
        public static final int fontSmaller=0x7f090042;
        public static final int fontToolbar=0x7f090041;
        public static final int icon=0x7f090014;
        public static final int iconpref=0x01010000;
        public static final int image=0x7f090016;
        public static final int ink_and_text=0x7f09005c;
        public static final int ink_and_text_and_scrollers=0x7f09000f;
        public static final int inventory_loading_text=0x7f090027;
        public static final int logout_button=0x7f090024;
        public static final int logout_text=0x7f090025;
        public static final int menu_about=0x7f090061;
        public static final int menu_new_note=0x7f09005f;
        public static final int menu_purchase=0x7f090062;
        public static final int menu_refresh=0x7f090004;
        public static final int menu_settings=0x7f090060;
        public static final int new_note_button=0x7f09000d;
        public static final int noteDatePicker=0x7f09001a;
        public static final int noteHolder=0x7f090011;
        public static final int noteTimeDisplayText=0x7f09004a;
        public static final int noteTimePicker=0x7f09001b;
        public static final int note_alert_time=0x7f090036;
        public static final int note_board_view=0x7f09002e;
        public static final int note_ink_image=0x7f090049;
        public static final int note_list_alert_time=0x7f090013;
        public static final int note_list_alert_time_layout=0x7f090031;
        public static final int note_list_text=0x7f090030;
        public static final int note_list_thumbnail=0x7f09002f;
        public static final int note_preview_layout=0x7f090048;
        public static final int notification_alert_text=0x7f090018;
        public static final int notification_alert_time=0x7f090017;
        public static final int product_description=0x7f09002b;
        public static final int product_icon=0x7f090028;
        public static final int product_price=0x7f09002a;
        public static final int product_title=0x7f090029;
        public static final int repeat_button=0x7f09001d;
        public static final int restore_button=0x7f090026;
        public static final int row_1_image=0x7f09005d;
        public static final int row_1_separator=0x7f09000e;
        public static final int row_1_text=0x7f09005e;
        public static final int scroll_down_button=0x7f090010;
        public static final int scroll_up_button=0x7f090012;
        public static final int status_icon=0x7f090056;
        public static final int status_progress=0x7f090059;
        public static final int status_progress_wrapper=0x7f090058;
        public static final int status_text=0x7f090057;
        public static final int status_wheel=0x7f09005b;
        public static final int status_wheel_wrapper=0x7f09005a;
        public static final int view_list_button=0x7f09000c;
    }
    public static final class layout {
        public static final int about_layout=0x7f030000;
        public static final int actionbar_compat=0x7f030001;
        public static final int actionbar_indeterminate_progress=0x7f030002;
        public static final int appwidget_provider_layout=0x7f030003;
        public static final int appwidget_provider_layout_large=0x7f030004;
        public static final int background_preference=0x7f030005;
        public static final int bugme_layout=0x7f030006;
        public static final int custom_notification_layout=0x7f030007;
        public static final int custom_time_picker=0x7f030008;
        public static final int customtimeslider=0x7f030009;
        public static final int datetimeslider=0x7f03000a;
        public static final int dialogbuttons=0x7f03000b;
        public static final int dialogtitle=0x7f03000c;
        public static final int facebook_logout_preference=0x7f03000d;
        public static final int facebook_logout_preference_no_button=0x7f03000e;
        public static final int inventory_list=0x7f03000f;
        public static final int inventory_list_item=0x7f030010;
        public static final int learn_about_pro=0x7f030011;
        public static final int note_board_activity=0x7f030012;
        public static final int note_board_item=0x7f030013;
        public static final int note_editor_relative_layout=0x7f030014;
        public static final int note_editor_relative_layout_landscape=0x7f030015;
        public static final int note_editor_relative_layout_tablet=0x7f030016;
        public static final int note_preview_layout=0x7f030017;
        public static final int note_preview_layout_phone_landscape=0x7f030018;
        public static final int notification_preferences=0x7f030019;
        public static final int product_detail=0x7f03001a;
        public static final int purchase_notification=0x7f03001b;
        public static final int update_activity=0x7f03001c;
        public static final int widget_going_left=0x7f03001d;
        public static final int widget_going_left_large=0x7f03001e;
        public static final int widget_going_right=0x7f03001f;
        public static final int widget_going_right_large=0x7f030020;
        public static final int widget_note_holder=0x7f030021;
        public static final int widget_note_holder_large=0x7f030022;
    }
    public static final class menu {
        public static final int note_board_menu=0x7f0c0000;
        public static final int note_board_menu_buy_pro=0x7f0c0001;
        public static final int note_board_menu_no_iap=0x7f0c0002;
    }
    public static final class string {
        public static final int app_name=0x7f0a0006;
        public static final int device_type=0x7f0a0004;
        public static final int hello=0x7f0a0000;
        public static final int loading_products=0x7f0a0003;
        public static final int menu_delete=0x7f0a0002;
        public static final int menu_insert=0x7f0a0001;
        public static final int target=0x7f0a0005;
    }
    public static final class style {
        public static final int ActionBar=0x7f0b0010;
        
	    public static final int ActionBarCompat=0x7f0b0005;

        public static final int ActionBarCompatItemBase=0x7f0b0006;

        public static final int ActionBarCompatProgressIndicator=0x7f0b0007;
        public static final int ActionBarCompatTitleBase=0x7f0b0008;
        public static final int ActionBarCompatTitle=0x7f0b0009;
        public static final int ActionBarCompatItem=0x7f0b000a;
        
        public static final int ActionBarCompatHomeItem=0x7f0b000b;

        public static final int ActionBarTitle=0x7f0b0011;        
        
        public static final int AppTheme=0x7f0b0000;
        public static final int DateSliderTheme=0x7f0b000c;
        public static final int NoteBoardTheme=0x7f0b0001;
        public static final int NoteEditorDialogTheme=0x7f0b0004;
        public static final int NoteEditorTheme=0x7f0b0002;
        public static final int NotePreviewTheme=0x7f0b0003;
        public static final int NotificationText=0x7f0b000e;
        public static final int NotificationTitle=0x7f0b000f;
        public static final int Scroller=0x7f0b000d;
    }
    public static final class styleable {
        public static final int AppTheme_actionbarCompatItemHomeStyle=2;
        public static final int AppTheme_actionbarCompatItemStyle=1;
        public static final int AppTheme_actionbarCompatProgressIndicatorStyle=3;
        public static final int AppTheme_actionbarCompatTitleStyle=0;
        public static final int BackgroundPreference_icon=0;
        public static final int BezelImageView_borderDrawable=1;
        public static final int BezelImageView_maskDrawable=0;
        public static final int DateSlider_DateSliderScrollLayout_childHeight=3;
        public static final int DateSlider_DateSliderScrollLayout_childWidth=2;
        public static final int DateSlider_DateSliderScrollLayout_labelerClass=0;
        public static final int DateSlider_DateSliderScrollLayout_labelerFormat=1;
        public static final int FacebookLogoutPreference_facebook_icon=0;
        public static final int[] AppTheme = {
            R.attr.actionbarCompatTitleStyle, R.attr.actionbarCompatItemStyle,
            R.attr.actionbarCompatItemHomeStyle, R.attr.actionbarCompatProgressIndicatorStyle
        };
        public static final int[] BackgroundPreference = {
            R.attr.icon
        };
        public static final int[] BezelImageView={
        	R.attr.maskDrawable, R.attr.borderDrawable
        };
        public static final int[] DateSlider_DateSliderScrollLayout = {
            R.attr.labelerClass, R.attr.labelerFormat, R.attr.childWidth,
            R.attr.childHeight
        };
        public static final int[] FacebookLogoutPreference = {
            R.attr.facebook_icon
        };
    }
    public static final class xml {
        public static final int bugme_appwidget_info=0x7f050000;
        public static final int bugme_appwidget_info_large=0x7f050001;
    }
}
