/*
 * Base for a point moving in two dimensions with position, velocity and optional bounds, advanced
 * step by step by a subclass's onUpdate. Callers set the state with setState, which also records
 * the time, then call update with the current time in milliseconds. update passes the elapsed
 * time, capped at 50 ms, to onUpdate. Bounds start unlimited, and the limit helpers report how far
 * the point lies outside them.
 */
package com.zallalix.bugme;

public abstract class Dynamics {
    // Time, in milliseconds, after which the time step is limited.
    private static final int MAX_TIMESTEP = 50;
    
	protected float mXPosition;
    protected float mYPosition;
	protected float mXVelocity;
    protected float mYVelocity;
    protected float mMaxXPosition = Float.MAX_VALUE;
    protected float mMaxYPosition = Float.MAX_VALUE;
    protected float mMinXPosition = -Float.MAX_VALUE;
    protected float mMinYPosition = -Float.MAX_VALUE;
    protected long mLastTime = 0;
    
    public void setState(float xPosition, float yPosition, float xVelocity, float yVelocity, long now) {
    	mXVelocity = xVelocity;
    	mYVelocity = yVelocity;
    	mXPosition = xPosition;
    	mYPosition = yPosition;
    	mLastTime = now;
    }
    
    public float getXPosition() {
    	return mXPosition;
    }

    public float getYPosition() {
    	return mYPosition;
    }
    
    public float getXVelocity() {
    	return mXVelocity;
    }

    public float getYVelocity() {
    	return mYVelocity;
    }
    
    public static boolean between(float f, float a, float b) {
    	if (f >= a && f <= b)
    		return true;
    	else
    		return false;
    }
    
    /**
     * At rest when the summed absolute velocity is below the tolerance and the position lies
     * inside the bounds widened by positionTolerance (inclusive). For example, with a maximum x of
     * 100 and a tolerance of 2, x = 101.5 still passes.
     */
    public boolean isAtRest(float velocityTolerance, float positionTolerance) {
    	boolean velocityOK = false;
    	boolean positionOK = false;
    	if ((Math.abs(mXVelocity) + Math.abs(mYVelocity)) < velocityTolerance) 
    		velocityOK = true;
    	
    	if (between(mXPosition, mMinXPosition-positionTolerance, mMaxXPosition+positionTolerance) &&
    			between(mYPosition, mMinYPosition-positionTolerance, mMaxYPosition+positionTolerance))
    		positionOK = true;

    	if (velocityOK && positionOK)
    		return true;
    	else
    		return false;
    }
    
    public void setMaxPosition(float x, float y) {
    	mMaxXPosition = x;
    	mMaxYPosition = y;
    }

    public void setMinPosition(float x, float y) {
    	mMinXPosition = x;
    	mMinYPosition = y;
    }
    
    /**
     * A gap of 120 ms since the last call is passed on as 50, so a long pause does not make one
     * huge step.
     */
    public void update(long now) {
        int dt = (int)(now - mLastTime);
        if (dt > MAX_TIMESTEP)
            dt = MAX_TIMESTEP;
        onUpdate(dt);
        mLastTime = now;
    }
	
    protected abstract void onUpdate(int dt);

    /**
     * Signed distance back into the x range, zero inside it: with a maximum of 100, x = 130 gives
     * -30; with a minimum of 0, x = -10 gives 10.
     */
    protected float getDistanceToXLimit() {
    	float pixelsToGoInX = 0.0f;
		if (mXPosition > mMaxXPosition) {
			pixelsToGoInX = mMaxXPosition-mXPosition;
		} else if (mXPosition < mMinXPosition) {
			pixelsToGoInX = mMinXPosition-mXPosition;
		}
		return pixelsToGoInX;
    }

    protected float getDistanceToYLimit() {
    	float pixelsToGoInY = 0.0f;
		if (mYPosition > mMaxYPosition) {
			pixelsToGoInY = mMaxYPosition-mYPosition;
		} else if (mYPosition < mMinYPosition) {
			pixelsToGoInY = mMinYPosition-mYPosition;
		}
		return pixelsToGoInY;
    }

}
