/*
 * Builds a two-row action strip for clipboard selection. Both rows fill the same frame, so only
 * one is shown at a time. The selection row holds a close button, an ellipsized title, a tappable
 * "select all" row with a check drawable, and pin and delete buttons. The question row is rebuilt
 * by showQuestion with a prompt and one chip per Choice. Each button calls through a replaceable
 * Function0 field, so handlers set after construction are used. The shared textColor is read by
 * style() whenever a text view is styled.
 */
package helium314.keyboard.keyboard.clipboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import cz.adamhorak.klavesnice.verejna.R;

import helium314.keyboard.keyboard.KeyboardTypeface;
import helium314.keyboard.latin.LatinIME$$ExternalSyntheticApiModelOutline1;
import helium314.keyboard.latin.common.ColorType;
import helium314.keyboard.latin.common.Colors;
import helium314.keyboard.latin.utils.KtxKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Selection-mode action strip: close, select all, pin and delete, plus an inline
 *  confirmation row (question + choice buttons). */
public final class ClipboardSelectionBar extends FrameLayout {

    /** One inline-confirmation choice (label + primary emphasis + action). */
    public static final class Choice {

        public final String label;

        /**
         * When true, the chip is styled at weight 600 instead of 500; below API 28 that is the
         * only case that turns bold.
         */
        public final boolean primary;

        public final Function0 action;

        public Choice(String label, boolean primary, Function0 action) {
            this.label = label;
            this.primary = primary;
            this.action = action;
        }
    }

    public final Colors colors;

    /**
     * The close button's lambda reads this field at click time, so setOnClose after construction
     * takes effect; the same holds for the other three handlers.
     */
    public Function0 onClose;

    public Function0 onSelectAll;

    public Function0 onPin;

    public Function0 onDelete;

    /**
     * Read by style() and applyTextColor; changing it through setTextColor restyles the title and
     * label but not question-row views already built.
     */
    public int textColor;

    /**
     * Read once from the theme colors; applyTextColor writes it back into the check drawable on
     * every call.
     */
    public final int accent;

    public final LinearLayout selectionRow;

    public final LinearLayout questionRow;

    public final TextView titleView;

    public final ClipCheckDrawable allCheck;

    public final TextView allLabel;

    public final ImageButton closeButton;

    public final ImageButton pinButton;

    public final ImageButton deleteButton;

    public ClipboardSelectionBar(Context context, Colors colors) {
        super(context);
        this.colors = colors;
        // No-op defaults mean a click before any handler is assigned invokes an empty function
        // instead of a null field.
        onClose = () -> Unit.INSTANCE;
        onSelectAll = () -> Unit.INSTANCE;
        onPin = () -> Unit.INSTANCE;
        onDelete = () -> Unit.INSTANCE;
        textColor = Color.GRAY;
        this.accent = colors.get(ColorType.EMOJI_CATEGORY_SELECTED);
        this.selectionRow = new LinearLayout(context);
        this.questionRow = new LinearLayout(context);
        this.titleView = new TextView(context);
        LinearLayout allRow = new LinearLayout(context);
        this.allLabel = new TextView(context);
        // The drawable starts with textColor still at its gray default; applyTextColor at the end
        // of the constructor replaces the ring with a translucent version.
        this.allCheck = new ClipCheckDrawable(accent, this.textColor, 0);
        // The strip color is composited over the main background forced to full alpha, which
        // yields an opaque bar even if the strip color is translucent; setClickable keeps taps
        // from reaching views behind it.
        setBackgroundColor(ColorUtils.compositeColors(colors.get(ColorType.STRIP_BACKGROUND), ColorUtils.setAlphaComponent(colors.get(ColorType.MAIN_BACKGROUND), 255)));
        setClickable(true);
        // Both rows start GONE and are made visible by their callers.
        this.selectionRow.setOrientation(LinearLayout.HORIZONTAL);
        this.selectionRow.setGravity(Gravity.CENTER_VERTICAL);
        this.questionRow.setOrientation(LinearLayout.HORIZONTAL);
        this.questionRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(this.selectionRow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(this.questionRow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.selectionRow.setVisibility(View.GONE);
        this.questionRow.setVisibility(View.GONE);
        // The close button is 44dp wide; pin and delete use 40dp.
        this.closeButton = iconButton(R.drawable.sam_emoji_keyboard, R.string.fork_emoji_keyboard, 44, () -> {
            onClose.invoke();
            return Unit.INSTANCE;
        });
        this.selectionRow.addView(this.closeButton);
        this.titleView.setSingleLine(true);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setGravity(Gravity.CENTER_VERTICAL);
        this.titleView.setPaddingRelative(KtxKt.dpToPx(4, getResources()), 0, KtxKt.dpToPx(8, getResources()), 0);
        // Zero width with weight 1 gives the title all leftover space, pushing select-all, pin and
        // delete to the end edge; long titles are cut with an ellipsis.
        this.selectionRow.addView(this.titleView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        allRow.setOrientation(LinearLayout.HORIZONTAL);
        allRow.setGravity(Gravity.CENTER_VERTICAL);
        allRow.setPaddingRelative(KtxKt.dpToPx(10, getResources()), 0, KtxKt.dpToPx(10, getResources()), 0);
        allRow.setClickable(true);
        // The description sits on the row while the image and label are hidden from accessibility,
        // so a screen reader treats "select all" as one control.
        allRow.setContentDescription(context.getString(R.string.fork_clip_select_all_desc));
        ImageView checkImage = new ImageView(context);
        checkImage.setImageDrawable(this.allCheck);
        checkImage.setScaleType(ImageView.ScaleType.FIT_XY);
        checkImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        allRow.addView(checkImage, new LinearLayout.LayoutParams(KtxKt.dpToPx(20, getResources()), KtxKt.dpToPx(20, getResources())));
        this.allLabel.setText(R.string.fork_clip_select_all);
        this.allLabel.setSingleLine(true);
        this.allLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.setMarginStart(KtxKt.dpToPx(7, getResources()));
        allRow.addView(this.allLabel, labelParams);
        colors.setBackground(allRow, ColorType.STRIP_BACKGROUND);
        // Any result returned by onSelectAll is ignored; the row only triggers it.
        allRow.setOnClickListener(v -> onSelectAll.invoke());
        this.selectionRow.addView(allRow, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        this.pinButton = iconButton(R.drawable.sam_clip_pin, R.string.fork_clip_pin_selected, 40, () -> {
            onPin.invoke();
            return Unit.INSTANCE;
        });
        this.deleteButton = iconButton(R.drawable.sam_trash, R.string.fork_clip_delete, 40, () -> {
            onDelete.invoke();
            return Unit.INSTANCE;
        });
        this.selectionRow.addView(this.pinButton);
        this.selectionRow.addView(this.deleteButton);
        // The cast holds because iconButton always assigns LinearLayout.LayoutParams; the 4dp end
        // margin keeps the last button off the edge.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.deleteButton.getLayoutParams();
        lp.setMarginEnd(KtxKt.dpToPx(4, getResources()));
        // Applies font, size and color to the title and label for the first time.
        applyTextColor();
    }

    public final Function0 getOnClose() {
        return this.onClose;
    }

    public final void setOnClose(Function0 onClose) {
        this.onClose = onClose;
    }

    public final Function0 getOnSelectAll() {
        return this.onSelectAll;
    }

    public final void setOnSelectAll(Function0 onSelectAll) {
        this.onSelectAll = onSelectAll;
    }

    public final Function0 getOnPin() {
        return this.onPin;
    }

    public final void setOnPin(Function0 onPin) {
        this.onPin = onPin;
    }

    public final Function0 getOnDelete() {
        return this.onDelete;
    }

    public final void setOnDelete(Function0 onDelete) {
        this.onDelete = onDelete;
    }

    /**
     * Stores the color and restyles only the views built in the constructor.
     */
    public final void setTextColor(int textColor) {
        this.textColor = textColor;
        applyTextColor();
    }

    /**
     * Restyles the title at 16dp and weight 400, and the label at 14dp and weight 500. It then
     * resets the check drawable. For example, the default gray 0xFF888888 becomes a ring of
     * 0xA0888888, because alpha 160 replaces 255. invalidateSelf makes the drawable redraw with
     * the new colors.
     */
    public final void applyTextColor() {
        style(this.titleView, 16.0f, 400);
        style(this.allLabel, 14.0f, 500);
        int ring = ColorUtils.setAlphaComponent(this.textColor, 160);
        this.allCheck.accent = this.accent;
        this.allCheck.ring = ring;
        this.allCheck.ringFill = 0;
        this.allCheck.invalidateSelf();
    }

    /**
     * Width is given in dp and converted; height matches the row. The button uses the
     * suggestionWordStyle attribute as its default style. It takes the toolbar key tint and strip
     * background from colors. The button is returned unattached, so the caller adds it and can
     * then adjust its LinearLayout params.
     */
    public final ImageButton iconButton(int res, int desc, int width, final Function0 action) {
        ImageButton button = new ImageButton(getContext(), null, R.attr.suggestionWordStyle);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setImageResource(res);
        button.setContentDescription(button.getContext().getString(desc));
        button.setActivated(true);
        button.setLayoutParams(new LinearLayout.LayoutParams(KtxKt.dpToPx(width, button.getResources()), LayoutParams.MATCH_PARENT));
        this.colors.setColor(button, ColorType.TOOL_BAR_KEY);
        this.colors.setBackground(button, ColorType.STRIP_BACKGROUND);
        button.setOnClickListener(v -> action.invoke());
        return button;
    }

    /**
     * Hides the selection row and clears the question row, so each call replaces the previous
     * question instead of appending to it. Chips are added in list order after the prompt, which
     * takes the remaining width through weight 1.
     */
    public final void showQuestion(String question, List<Choice> choices) {
        this.selectionRow.setVisibility(View.GONE);
        this.questionRow.removeAllViews();
        TextView questionView = new TextView(getContext());
        questionView.setText(question);
        questionView.setSingleLine(true);
        questionView.setEllipsize(TextUtils.TruncateAt.END);
        questionView.setGravity(Gravity.CENTER_VERTICAL);
        questionView.setPaddingRelative(KtxKt.dpToPx(16, getResources()), 0, KtxKt.dpToPx(6, getResources()), 0);
        style(questionView, 15.0f, 400);
        this.questionRow.addView(questionView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        for (final Choice choice : choices) {
            TextView chip = new TextView(getContext());
            chip.setText(choice.label);
            chip.setGravity(Gravity.CENTER);
            chip.setClickable(true);
            chip.setSingleLine(true);
            chip.setPaddingRelative(KtxKt.dpToPx(11, getResources()), 0, KtxKt.dpToPx(11, getResources()), 0);
            // A primary choice gets weight 600, others 500.
            style(chip, 14.0f, choice.primary ? 600 : 500);
            this.colors.setBackground(chip, ColorType.STRIP_BACKGROUND);
            chip.setOnClickListener(v -> choice.action.invoke());
            this.questionRow.addView(chip, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The last child is the final chip, or the prompt itself when choices is empty; either one
        // gets the 4dp end margin.
        View last = this.questionRow.getChildAt(this.questionRow.getChildCount() - 1);
        ViewGroup.LayoutParams layoutParams = last == null ? null : last.getLayoutParams();
        LinearLayout.LayoutParams lp = layoutParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) layoutParams : null;
        if (lp != null) {
            lp.setMarginEnd(KtxKt.dpToPx(4, getResources()));
        }
        this.questionRow.setVisibility(View.VISIBLE);
        // The bar itself is also made visible, in case a caller had hidden it.
        setVisibility(View.VISIBLE);
    }

    /**
     * Sets the default typeface first, then layers the weight on the result; size is in dp.
     */
    public final void style(TextView view, float sizeDp, int weight) {
        KeyboardTypeface.applyToTextView(view, view.getText(), Typeface.DEFAULT);
        // From API 28 a helper layers the numeric weight onto the current typeface, so 400, 500
        // and 600 render differently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setTypeface(LatinIME$$ExternalSyntheticApiModelOutline1.m(view.getTypeface(), weight));
        } else if (weight >= 600) {
            view.setTypeface(Typeface.create(view.getTypeface(), Typeface.BOLD));
        }
        // COMPLEX_UNIT_DIP sizes text in density pixels, so the user's font-scale setting does not
        // enlarge it.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(this.textColor);
    }
}
