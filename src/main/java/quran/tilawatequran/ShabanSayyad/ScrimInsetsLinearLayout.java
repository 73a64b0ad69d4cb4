/*
 * Paints an inset foreground drawable over the system-window inset strips of this LinearLayout.
 * fitSystemWindows stores the insets and schedules a redraw, and draw then paints the drawable as
 * top, bottom, left and right bands over the drawn children. The drawable is read from the
 * insetForeground attribute and is the view's drawable callback only while the view is attached.
 */
package quran.tilawatequran.ShabanSayyad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private LinearLayoutInsetsCallback insetsCallback;
    private Drawable statusBarScrim;
    private Rect lastInsets;
    private Rect tempBounds = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initAttributes(context, attributeSet, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable and attribute. Drawing stays disabled until
        // fitSystemWindows enables it for a non-null drawable.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(typedArray == null) {
            return;
        }

        statusBarScrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Skips painting until insets have been received and a drawable is present.
        if(lastInsets == null || statusBarScrim == null)
            return;

        int save = canvas.save();
        // Offsetting by the scroll position keeps the bands on the visible edges of a scrolled
        // view.
        canvas.translate(getScrollX(), getScrollY());
        tempBounds.set(0, 0, width, lastInsets.top);
        statusBarScrim.setBounds(tempBounds);
        statusBarScrim.draw(canvas);

        tempBounds.set(0, height - lastInsets.bottom, width, height);
        statusBarScrim.setBounds(tempBounds);
        statusBarScrim.draw(canvas);

        // The left and right bands run from the bottom of the top band to the top of the bottom
        // band, avoiding double-painted corners. With width 1080 and right inset 42, the right
        // band starts at x 1038.
        tempBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
        statusBarScrim.setBounds(tempBounds);
        statusBarScrim.draw(canvas);

        tempBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
        statusBarScrim.setBounds(tempBounds);
        statusBarScrim.draw(canvas);

        canvas.restoreToCount(save);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied rather than kept by reference. Returning true consumes them, so
        // they are not passed on to the children.
        lastInsets = new Rect(insets);
        setWillNotDraw(statusBarScrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered while attached so the drawable can request redraws of this view.
        if(statusBarScrim != null)
            statusBarScrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(statusBarScrim != null)
            statusBarScrim.setCallback(null);
    }

    /**
     * Only kept in a field; the callback interface has no methods.
     */
    public void setOnInsetsCallback(LinearLayoutInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface LinearLayoutInsetsCallback {
    }
}
