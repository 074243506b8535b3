package helium314.keyboard.keyboard.clipboard;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** A LinearLayout that caps its width at maxFraction of the available width. */
public final class PillLayout extends LinearLayout {

    /**
     * Fraction of the parent's width offered as the upper limit; 0.6 of a 1000px parent allows at
     * most 600px.
     */
    public final float maxFraction;

    public PillLayout(Context context, float maxFraction) {
        super(context);
        this.maxFraction = maxFraction;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int parentSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int spec = widthMeasureSpec;
        // UNSPECIFIED has no size to scale, so the spec is passed through; otherwise the cap
        // becomes AT_MOST.
        if (parentMode != View.MeasureSpec.UNSPECIFIED) {
            spec = View.MeasureSpec.makeMeasureSpec((int) (parentSize * this.maxFraction), View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(spec, heightMeasureSpec);
    }
}
