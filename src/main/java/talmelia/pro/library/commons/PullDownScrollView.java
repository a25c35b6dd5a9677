/*
 * A scroll view that measures how far the user drags down past the top of its content and reports
 * it to one listener, with a snap-back call on release. onScrollChanged keeps the current scroll
 * offset, and onTouchEvent uses it to decide when a pull may be tracked.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PullDownScrollView extends ScrollView {
    private float pullStartY;
    /**
     * The last vertical offset from onScrollChanged; 0 means the content is at the top.
     */
    private int scrollY;
    private boolean tracking;
    private PullChangedListener pullListener;

    public interface PullChangedListener {
        void onPullChanged(PullDownScrollView sender,int maxY,float pullOffset,boolean snapBack);
    }

    public PullDownScrollView(Context context,AttributeSet attrs) {
        super(context,attrs);
        pullStartY=0;
        scrollY=0;
        tracking=false;
        pullListener=null;
        initView();
    }

    private void initView() {
        setFadingEdgeLength(0);
    }

    public void dispatchPull(float pullY,boolean snapBack) {
        if (pullListener!=null) {
            // The current offset is passed as maxY along with the pull distance.
            pullListener.onPullChanged(this,scrollY,pullY,snapBack);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l,int t,int oldl,int oldt) {
        super.onScrollChanged(l,t,oldl,oldt);
        scrollY=t;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The base class still scrolls the content; the cases below only add pull tracking and
        // report the event as handled.
        boolean consumed=super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking=true;
                pullStartY=ev.getRawY();
                consumed=true;
                break;
            case MotionEvent.ACTION_MOVE:
                // pulling is only tracked while the content is scrolled to the top, and starts
                // again where the content reaches it
                if (scrollY>0) {
                    tracking=false;
                    break;
                }
                if (!tracking) {
                    pullStartY=ev.getRawY();
                    tracking=true;
                }
                // The distance is in whole pixels from where tracking began: a start of 300 with
                // the finger at 340.7 gives 40. Dragging upward past the start is clamped to 0.
                float pullY=(int)(ev.getRawY()-pullStartY);
                if (pullY<0) {
                    pullY=0;
                }
                dispatchPull(pullY,false);
                consumed=true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking=false;
                // Release or cancel always reports 0 with snapBack true, so the listener can
                // reset.
                dispatchPull(0,true);
                consumed=true;
                break;
        }
        return consumed;
    }

    public void setPullChangedListener(PullChangedListener listener) {
        pullListener=listener;
    }
}
