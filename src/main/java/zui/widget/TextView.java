/*
 * Extends the platform text view with a cap on how far the system font scale may enlarge the text,
 * and with an optional custom line-breaking draw path. The cap comes from the fontMaxScale
 * attribute or from setMaxFontScale, and each time it is applied, updateTextFontSize rescales the
 * current pixel size. When enabled, onDraw lays the text out itself. It splits on newlines and
 * wraps lines so that runs of ASCII letters move whole to the next line. It falls back to standard
 * drawing for gravities or states it does not handle.
 */
package zui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;

import zui.platform.R;

public class TextView extends android.widget.TextView {

    private static final String TAG = TextView.class.getSimpleName();

    /**
     * Off by default. It is set by enableCustomizedLineFeed and read on every onDraw.
     */
    private boolean customizedLineFeed;
    /**
     * Drawing cursor and usable width, recomputed at the start of each custom draw. lineY is the
     * baseline of the next line to draw.
     */
    private int lineY, lineX, maxLineWidth;

    /**
     * Largest allowed font scale. The attribute default of -1 means no cap.
     */
    private float maxFontScale;
    /**
     * The font scale the current text size stands at once a cap reduced it, 0 before that.
     */
    private float appliedFontScale;

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
      }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Shrinks only when the system font scale exceeds the cap. For example, a cap of 1.3 at font
     * scale 2.0 with a 40px size gives 40 * 1.3 / 2.0 = 26px. A size that a cap already reduced is
     * scaled from that cap, so it does not shrink again.
     */
    private void updateTextFontSize() {
        if (maxFontScale > 0) {
            float fontScale = getResources().getConfiguration().fontScale;
            if (fontScale > 1. && fontScale > maxFontScale) {
                float size = getTextSize();
                float newSize = (maxFontScale * size) / (appliedFontScale > 0 ? appliedFontScale : fontScale);
                appliedFontScale = maxFontScale;
                Log.d(TAG, "updateTextFontSize" + ":" + "size=" + size + " new size=" + newSize);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            }
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextView,
                defStyle, defStyleRes );

        // The superclass constructor has already applied the styled text size, so the scale-down
        // below acts on that size.
        maxFontScale = ta.getFloat(R.styleable.TextView_fontMaxScale, -1);

        ta.recycle();

        updateTextFontSize();
    }

    /**
     * Only ASCII letters count as word characters, so digits, accented letters and other scripts
     * can break anywhere.
     */
    private boolean isLetter(char c) {
        return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
    }

    public void enableCustomizedLineFeed(boolean enable) {
        customizedLineFeed = enable;
    }

    @Override
    public Resources getResources() {
        return super.getResources();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (customizedLineFeed) {
            int horGrav = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            int verGrav = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

            // Only left- or start-aligned text that is top- or center-aligned vertically is drawn
            // here. Every other case uses standard drawing.
            if ((horGrav != Gravity.LEFT  && horGrav != Gravity.START) || verGrav == Gravity.BOTTOM) {
                super.onDraw(canvas);
                return;
            }

            Layout l = getLayout();
            // The layout may be null before the first measure, and its spacing values are needed
            // below.
            if (l == null) {
                super.onDraw(canvas);
                return;
            }

            TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            textPaint.drawableState = getDrawableState();

            maxLineWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

            String text = getText().toString();

            lineX = getPaddingLeft();
            float size = getTextSize();

            if (verGrav == Gravity.TOP) {
                // The first baseline sits one text size below the top padding. Centered text
                // instead adds half the gap between the view height and the laid-out text height.
                lineY = (int)size + getPaddingTop();
            } else if(verGrav == Gravity.CENTER_VERTICAL) {
                lineY = (int)size + (getMeasuredHeight() - l.getHeight()) / 2;
            } else {
                super.onDraw(canvas);
                return;
            }

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Line advance comes from the font metrics and the layout's spacing. For example,
            // ascent -30 and descent 8 with multiplier 1.0 and add 0 give 38px.
            int fontHeight = (int) ((int) Math.ceil(fm.descent - fm.ascent) * l.getSpacingMultiplier()
                    + l.getSpacingAdd());
            // Carriage returns are dropped so CRLF text splits the same way as LF text. Each
            // paragraph starts on a new line.
            String [] paragraphs = text.replaceAll("\r","").split("\n");
            for (String p : paragraphs) {
                // A paragraph that fits is drawn in one call, without measuring each character.
                if (textPaint.measureText(p) <= maxLineWidth) {
                    canvas.drawText(p, lineX, lineY, textPaint);
                    lineY += fontHeight;
                    continue;
                }
                float lineLen = 0;
                int lineStart = 0;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i != p.length(); ++i) {
                    char c = p.charAt(i);
                    if (isLetter(c)) {
                        sb.append(c);
                    } else {
                        // Any other character ends the word here
                        sb.setLength(0);
                    }
                    // Each character is measured on its own and the widths are summed into the
                    // running line width.
                    lineLen += textPaint.measureText(String.valueOf(c));
                    if (lineLen > maxLineWidth) {
                        // Inside a word that does not start the line, the line breaks before the
                        // word. Otherwise it breaks before the overflowing character. For example,
                        // i = 10 with a 3-letter word gives breakPos 8.
                        int breakPos = sb.length() > 0 && i - sb.length() + 1 > lineStart
                                ? (i - sb.length() + 1) : i;
                        canvas.drawText(p.substring(lineStart, breakPos), lineX, lineY, textPaint);
                        lineLen = 0;
                        lineStart = breakPos;
                        // Setting i to breakPos - 1 makes the loop's increment restart at
                        // breakPos. The moved word is then measured again on the new line, with
                        // lineLen and the word buffer reset.
                        i = breakPos - 1;
                        sb.setLength(0);
                        lineY += fontHeight;
                    }
                }

                // Draws the characters after the last break as the paragraph's final line.
                if (lineLen > 0) {
                    String subText = p.substring(lineStart);
                    if (subText != null) {
                        canvas.drawText(subText, lineX, lineY, textPaint);
                    }
                    lineY += fontHeight;
                }
            }

        } else {
            super.onDraw(canvas);
        }
    }

    public void setMaxFontScale(float maxFontScale) {
        // Values of 1 or less are ignored, leaving the current cap in place.
        if (maxFontScale > 1.) {
            this.maxFontScale = maxFontScale;
            updateTextFontSize();
        }
    }
}
