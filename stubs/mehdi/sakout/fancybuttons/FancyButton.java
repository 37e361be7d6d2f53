package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stands in for FancyButtons' button (com.github.medyo:fancybuttons, on no registry here): an icon
 * glyph and a text on a rounded background that changes colour while pressed.
 */
public class FancyButton extends LinearLayout {
    private final TextView iconView;
    private final TextView textView;
    private int defaultColor;
    private int focusColor;
    private int radius;

    public FancyButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        iconView = new TextView(context);
        textView = new TextView(context);
        addView(iconView);
        addView(textView);
    }

    public void setText(String text) {
        textView.setText(text);
        textView.setVisibility(text.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * The icon is a glyph of an icon font, e.g. "\uf040".
     */
    public void setIconResource(String icon) {
        iconView.setText(icon);
    }

    /**
     * The app asks only for 1, left of the text, where the icon already is.
     */
    public void setIconPosition(int position) {
    }

    public void setFontIconSize(int size) {
        iconView.setTextSize(size);
    }

    @Override
    public void setBackgroundColor(int color) {
        defaultColor = color;
        updateBackground();
    }

    public void setFocusBackgroundColor(int color) {
        focusColor = color;
        updateBackground();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, shape(focusColor));
        background.addState(new int[]{}, shape(defaultColor));
        setBackground(background);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }
}
