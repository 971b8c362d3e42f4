package zui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.VibrationHelper;

public class AlphabeticIndexBar extends View {
   private int backgroundColor;
   private RectF contentBounds;
   private int contentHeight;
   private List<String> entries;
   private Runnable dismissHintTask;
   private Context context;
   private int dotRadius;
   private int focusedBackgroundColor;
   private int focusedCircleRadius;
   private String focusedContent;
   private int focusedIndex;
   private int focusedTextColor;
   private AlphabeticIndexBar.OnFocusedAlphabetChangeListener focusedChangeListener;
   private boolean horizontal;
   private int hintCircleRadius;
   private int hintTextColor;
   private int hintTextSize;
   private Handler handler;
   private TextView hintText;
   private int hintY;
   private boolean fallbackUpward;
   private int itemHeight;
   private int itemWidth;
   private int paddingBottom;
   private int paddingEnd;
   private int paddingStart;
   private int paddingTop;
   private Paint paint;
   private int textColor;
   private TextPaint textPaint;
   private int textSize;
   private int touchIndex;
   private RectF touchBounds;
   private List<String> validCharacters;
   private VibrationHelper vibrationHelper;
   private PopupWindow hintWindow;

   public AlphabeticIndexBar(Context context) {
      this(context, (AttributeSet)null);
   }

   public AlphabeticIndexBar(Context context, AttributeSet attrs) {
      this(context, attrs, R.attr.alphabeticIndexBarStyle);
   }

   public AlphabeticIndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
      this(context, attrs, defStyleAttr, 0);
   }

   public AlphabeticIndexBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      this.contentBounds = new RectF();
      this.touchBounds = new RectF();
      this.handler = new Handler();
      this.dismissHintTask = new Runnable() {
         @Override
         public void run() {
            if (AlphabeticIndexBar.this.hintWindow != null) {
               AlphabeticIndexBar.this.hintWindow.dismiss();
            }

         }
      };
      this.context = context;
      this.setFocusable(true);
      this.horizontal = this.isLandscapeNotMultiWindow(context);
      this.readStyleAttributes(context, attrs, defStyleAttr, defStyleRes);
      this.paint = new Paint();
      this.paint.setAntiAlias(true);
      this.paint.setStyle(Style.FILL);
      this.textPaint = new TextPaint();
      this.textPaint.setAntiAlias(true);
      this.vibrationHelper = new VibrationHelper(context);
   }

   private float getItemBaselineY(TextPaint textPaint, int index) {
      FontMetrics metrics = textPaint.getFontMetrics();
      float offset = metrics.bottom;
      offset = (metrics.bottom - metrics.top) / 2.0F - offset;
      float top = this.contentBounds.top;
      int height = this.itemHeight;
      return top + (float)(height * index) + (float)(height / 2) + offset;
   }

   private List<String> toEntryList(CharSequence[] values) {
      if (values != null && values.length != 0) {
         ArrayList<String> list = new ArrayList<>();

         for(int i = 0; i < values.length; ++i) {
            list.add(String.valueOf(values[i]));
         }

         return list;
      } else {
         boolean isHorizontal = this.horizontal;
         Resources resources = this.context.getResources();
         return isHorizontal ? Arrays.asList(resources.getStringArray(R.array.alphabetic_index_bar_horizontal_values)) : Arrays.asList(resources.getStringArray(R.array.alphabetic_index_bar_values));
      }
   }

   private void createHintWindow() {
      this.hintWindow = new PopupWindow(this.context);
      View content = LayoutInflater.from(this.context).inflate(this.context.getResources().getLayout(R.layout.alphabetic_index_bar_hint), null);
      this.hintText = (TextView)content.findViewById(android.R.id.text1);
      TextView text = this.hintText;
      if (text != null) {
         text.setTextSize(0, (float)this.hintTextSize);
         this.hintText.setTextColor(this.hintTextColor);
      }

      this.hintWindow.setContentView(content);
      this.hintWindow.setBackgroundDrawable(new ColorDrawable(0));
      this.hintWindow.setHeight(this.hintCircleRadius);
      this.hintWindow.setWidth(this.hintCircleRadius);
      this.hintWindow.setTouchable(false);
      this.hintWindow.setFocusable(false);
      Rect visibleRect = new Rect();
      this.getGlobalVisibleRect(visibleRect);
      this.hintY = visibleRect.top + this.paddingTop + this.contentHeight / 2 - this.hintCircleRadius;
      String statusBarDimenName;
      if (this.horizontal) {
         statusBarDimenName = "status_bar_height_landscape";
      } else {
         statusBarDimenName = "status_bar_height_portrait";
      }

      int statusBarHeight = CommonUtils.getAndroidInternalResDimen(statusBarDimenName, -1);
      if (statusBarHeight != -1) {
         this.hintY += statusBarHeight;
      }

   }

   private void drawFocusedItem(Canvas canvas) {
      if (this.focusedIndex != -1) {
         RectF bounds = this.contentBounds;
         float centerX = bounds.left;
         centerX += (bounds.right - centerX) / 2.0F;
         this.paint.setColor(this.focusedBackgroundColor);
         canvas.drawCircle(centerX, bounds.top + (float)(this.itemHeight * this.focusedIndex) + (float)(this.itemHeight / 2), (float)this.focusedCircleRadius, this.paint);
         this.textPaint.setColor(this.focusedTextColor);
         this.drawItem(canvas, this.focusedIndex, centerX, this.textPaint);
      }

   }

   private void drawItem(Canvas canvas, int index, float centerX, TextPaint itemPaint) {
      String entry = this.entries.get(index);
      if ("\u2022".equals(entry)) {
         canvas.drawCircle(centerX, this.contentBounds.top + (float)(this.itemHeight * index) + (float)(this.itemHeight / 2), (float)this.dotRadius, itemPaint);
      } else {
         canvas.drawText(entry, centerX, this.getItemBaselineY(this.textPaint, index), itemPaint);
      }

   }

   private void moveFocus(boolean upward) {
      int oldIndex = this.focusedIndex;
      String oldContent = this.focusedContent;
      if (upward) {
         int current = this.focusedIndex;
         if (current - 1 >= 0) {
            this.searchFocus(current - 1, current, true);
         }
      } else {
         int current = this.focusedIndex;
         if (current + 1 < this.entries.size()) {
            current = this.focusedIndex;
            this.searchFocus(current + 1, current + 1, false);
         }
      }

      if (oldIndex != this.focusedIndex) {
         this.invalidate();
         this.vibrateOnFocus();
         this.showHint();
         AlphabeticIndexBar.OnFocusedAlphabetChangeListener listener = this.focusedChangeListener;
         if (listener != null) {
            listener.OnFocusedAlphabetChanged(oldContent, this.focusedContent);
         }

         this.scheduleHintDismiss();
      }

   }

   // A dot entry stands for the letters between its neighbours; the touch position inside
   // the dot picks one of them, then the nearest valid letter is searched toward a neighbour.
   private boolean resolveFocusable(int index, float position, boolean upward) {
      String entry = this.entries.get(index);
      if ("\u2022".equals(entry)) {
         char candidate;
         if (upward) {
            if (index + 1 >= this.entries.size()) {
               return false;
            }

            char next = this.entries.get(index + 1).charAt(0);
            char previous = '\u0000';
            if (index - 1 >= 0) {
               previous = this.entries.get(index - 1).charAt(0);
            }

            if (previous == 0) {
               return false;
            }

            candidate = (char)(previous + (int)Math.ceil((double)((float)(next - previous - 1) * (position - (float)index))));
            while(candidate != previous) {
               if (this.validCharacters.contains(String.valueOf(candidate))) {
                  this.focusedContent = String.valueOf(candidate);
                  return true;
               }

               --candidate;
            }

            return false;
         } else {
            if (index - 1 < 0) {
               return false;
            }

            char previous = this.entries.get(index - 1).charAt(0);
            char next = '\u0000';
            if (index + 1 < this.entries.size()) {
               next = this.entries.get(index + 1).charAt(0);
            }

            if (next == 0) {
               return false;
            }

            candidate = (char)(previous + (int)Math.ceil((double)((float)(next - previous - 1) * (position - (float)index))));
            while(candidate != next) {
               if (this.validCharacters.contains(String.valueOf(candidate))) {
                  this.focusedContent = String.valueOf(candidate);
                  return true;
               }

               ++candidate;
            }

            return false;
         }
      } else {
         boolean valid = this.validCharacters.contains(entry);
         if (valid) {
            this.focusedContent = entry;
         }

         return valid;
      }
   }

   private void readStyleAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AlphabeticIndexBar, defStyleAttr, defStyleRes);
      this.backgroundColor = array.getColor(R.styleable.AlphabeticIndexBar_android_color, context.getResources().getColor(R.color.alphabetic_index_bar_background));
      this.textSize = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_android_textSize, context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_text_size));
      this.dotRadius = context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_dot_radius);
      this.textColor = array.getColor(R.styleable.AlphabeticIndexBar_android_textColor, context.getResources().getColor(R.color.alphabetic_index_bar_text_color, context.getTheme()));
      this.focusedCircleRadius = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_focusedCircleRadius, context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_focused_circle_radius));
      this.focusedTextColor = array.getColor(R.styleable.AlphabeticIndexBar_focusedTextColor, context.getResources().getColor(R.color.alphabetic_index_bar_focused_text_color));
      this.focusedBackgroundColor = array.getColor(R.styleable.AlphabeticIndexBar_focusedBackgroundColor, context.getResources().getColor(R.color.alphabetic_index_bar_focused_background));
      this.hintTextColor = array.getColor(R.styleable.AlphabeticIndexBar_hintTextColor, context.getResources().getColor(R.color.alphabetic_index_bar_hint_text_color));
      this.hintTextSize = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_hintTextSize, context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_hint_text_size));
      this.hintCircleRadius = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_hintCircleRadius, context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_hint_circle_radius));
      this.entries = this.toEntryList(array.getTextArray(R.styleable.AlphabeticIndexBar_android_entries));
      this.validCharacters = this.toEntryList(array.getTextArray(R.styleable.AlphabeticIndexBar_android_entryValues));
      int defaultItemHeight;
      if (this.horizontal) {
         defaultItemHeight = context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_item_height_horizontal);
      } else {
         defaultItemHeight = context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_item_height);
      }

      this.itemHeight = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_itemHeight, defaultItemHeight);
      this.itemWidth = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_itemWidth, context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_width));
      this.contentHeight = this.itemHeight * this.entries.size();
      int horizontalPadding;
      if (this.horizontal) {
         horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_horizontal_padding_horizontal);
      } else {
         horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_horizontal_padding);
      }

      this.paddingStart = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_android_paddingStart, -1);
      if (this.paddingStart == -1) {
         this.paddingStart = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_android_paddingLeft, horizontalPadding);
      }

      this.paddingEnd = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_android_paddingEnd, -1);
      if (this.paddingEnd == -1) {
         this.paddingEnd = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_android_paddingRight, horizontalPadding);
      }

      this.paddingTop = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_android_paddingTop, context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_vertical_padding));
      this.paddingBottom = array.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_android_paddingBottom, context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_vertical_padding));
      this.focusedIndex = array.getInt(R.styleable.AlphabeticIndexBar_android_defaultValue, -1);
      this.fallbackUpward = array.getBoolean(R.styleable.AlphabeticIndexBar_fallbackUpward, true);
      array.recycle();
   }

   private void scheduleHintDismiss() {
      PopupWindow window = this.hintWindow;
      if (window != null && window.isShowing()) {
         this.handler.postDelayed(this.dismissHintTask, 2000L);
      }

   }

   private void searchFocus(int index, float position, boolean upward) {
      if (index >= 0 && index < this.entries.size()) {
         if (upward) {
            while(true) {
               if (index < 0) {
                  return;
               }

               if (this.resolveFocusable(index, position, upward)) {
                  break;
               }

               --index;
            }
         } else {
            while(true) {
               if (index >= this.entries.size()) {
                  return;
               }

               if (this.resolveFocusable(index, position, upward)) {
                  break;
               }

               ++index;
            }
         }

         this.focusedIndex = index;
      }

   }

   private void drawItems(Canvas canvas) {
      this.paint.setStyle(Style.FILL);
      this.paint.setColor(this.backgroundColor);
      canvas.drawRect(this.contentBounds, this.paint);
      this.textPaint.setColor(this.textColor);
      this.textPaint.setTextAlign(Align.CENTER);
      this.textPaint.setTextSize((float)this.textSize);

      for(int i = 0; i < this.entries.size(); ++i) {
         RectF bounds = this.contentBounds;
         float left = bounds.left;
         this.drawItem(canvas, i, left + (bounds.right - left) / 2.0F, this.textPaint);
      }

   }

   private boolean isFocusChanged(int index, float position) {
      boolean isDot = "\u2022".equals(this.entries.get(this.focusedIndex));
      if (isDot && index == this.focusedIndex && index - 1 >= 0 && index + 1 < this.entries.size()) {
         char previous = this.entries.get(index - 1).charAt(0);
         char next = this.entries.get(index + 1).charAt(0);
         if ((char)(previous + (int)Math.ceil((double)((float)(next - previous - 1) * (position - (float)index)))) != this.focusedContent.charAt(0)) {
            return true;
         }
      }

      return false;
   }

   private boolean isLandscapeNotMultiWindow(Context context) {
      boolean result;
      if (context.getResources().getConfiguration().orientation == 2 && (!(context instanceof Activity) || !((Activity)context).isInMultiWindowMode())) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private void showHint() {
      if (this.hintWindow == null) {
         this.createHintWindow();
      }

      TextView text = this.hintText;
      if (text != null) {
         text.setText(this.focusedContent);
      }

      this.hintWindow.showAtLocation(this, 49, 0, this.hintY);
   }

   private void vibrateOnFocus() {
      this.vibrationHelper.startVibrationOrFail(2, 29, 29, 10, 10, 50, 50, -1, true);
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      boolean handled = false;
      if (event.getAction() == 1) {
         int keyCode = event.getKeyCode();
         if (keyCode != 19) {
            if (keyCode != 20) {
               // Letter keys A..Z, or '#' typed as the pound key or shift+3
               if (keyCode < 29 || keyCode > 54) {
                  if (keyCode == 18 || keyCode == 10 && event.isShiftPressed()) {
                     handled = true;
                     this.setFocusAlphabet("#", false);
                  }
               } else {
                  handled = true;
                  this.setFocusAlphabet(String.valueOf((char)(keyCode + 65 - 29)), false);
               }
            } else {
               this.moveFocus(false);
               handled = true;
            }
         } else {
            this.moveFocus(true);
            handled = true;
         }
      }

      return handled ? true : super.dispatchKeyEvent(event);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      float x = event.getX();
      float y = event.getY();
      float position = (y - this.contentBounds.top) / (float)this.itemHeight;
      this.touchIndex = (int)Math.floor((double)position);
      if (this.touchIndex < 0) {
         this.touchIndex = 0;
      } else if (this.touchIndex >= this.entries.size()) {
         this.touchIndex = this.entries.size() - 1;
      }

      int action = event.getAction();
      if (action != 0) {
         if (action != 1) {
            if (action != 2) {
               if (action != 3) {
                  return true;
               }

               this.scheduleHintDismiss();
               return true;
            }
         } else {
            this.scheduleHintDismiss();
            return true;
         }
      } else if (!this.touchBounds.contains(x, y)) {
         return false;
      }

      this.handler.removeCallbacks(this.dismissHintTask);
      this.updateFocus(this.touchIndex, position);
      return true;
   }

   @Override
   public int getPaddingBottom() {
      return this.paddingBottom;
   }

   @Override
   public int getPaddingEnd() {
      return this.paddingEnd;
   }

   @Override
   public int getPaddingStart() {
      return this.paddingStart;
   }

   @Override
   public int getPaddingTop() {
      return this.paddingTop;
   }

   @Override
   protected void onDetachedFromWindow() {
      this.handler.removeCallbacks(this.dismissHintTask);
      PopupWindow window = this.hintWindow;
      if (window != null && window.isShowing()) {
         this.hintWindow.dismiss();
      }

      super.onDetachedFromWindow();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      this.drawItems(canvas);
      this.drawFocusedItem(canvas);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      this.setMeasuredDimension(this.itemWidth + this.paddingStart + this.paddingEnd, this.paddingTop + this.contentHeight + this.paddingBottom);
      RectF bounds = this.contentBounds;
      int start = this.paddingStart;
      int top = this.paddingTop;
      bounds.set((float)start, (float)top, (float)(this.itemWidth + start), (float)(this.contentHeight + top));
      bounds = this.touchBounds;
      RectF content = this.contentBounds;
      bounds.set(content.left - (float)this.paddingStart - 20.0F, content.top - (float)this.paddingTop, content.right + (float)this.paddingEnd + 20.0F, content.bottom + (float)this.paddingBottom);
   }

   public void setFocusAlphabet(String alphabet) {
      this.setFocusAlphabet(alphabet, true);
   }

   public void setFocusAlphabet(String alphabet, boolean silent) {
      if (alphabet != null) {
         int index;
         if (!this.entries.contains(alphabet)) {
            // Not listed: focus the last entry before the first one that sorts after it
            int i = 0;

            while(true) {
               if (i >= this.entries.size()) {
                  index = -1;
                  break;
               }

               char first = this.entries.get(i).charAt(0);
               if (first != "\u2022".charAt(0) && first > alphabet.charAt(0)) {
                  index = i - 1;
                  break;
               }

               ++i;
            }
         } else {
            index = this.entries.indexOf(alphabet);
         }

         if (index != -1) {
            String oldContent = this.focusedContent;
            int oldIndex = this.focusedIndex;
            this.focusedIndex = index;
            this.focusedContent = alphabet;
            if (oldIndex != index) {
               this.invalidate();
               if (!silent) {
                  this.vibrateOnFocus();
                  this.showHint();
               }

               AlphabeticIndexBar.OnFocusedAlphabetChangeListener listener = this.focusedChangeListener;
               if (listener != null) {
                  listener.OnFocusedAlphabetChanged(oldContent, this.focusedContent);
               }

               if (!silent) {
                  this.scheduleHintDismiss();
               }
            }
         }
      }

   }

   public void setOnFocusedAlphabetChangeListener(AlphabeticIndexBar.OnFocusedAlphabetChangeListener listener) {
      this.focusedChangeListener = listener;
   }

   public void setPaddings(int start, int top, int end, int bottom) {
      this.paddingStart = start;
      this.paddingTop = top;
      this.paddingEnd = end;
      this.paddingBottom = bottom;
   }

   public void setValidAlphabetList(List<String> validAlphabets) {
      this.validCharacters = validAlphabets;
   }

   private void updateFocus(int index, float position) {
      if (index != this.focusedIndex || this.isFocusChanged(index, position)) {
         int oldIndex = this.focusedIndex;
         String oldContent = this.focusedContent;
         this.searchFocus(index, position, this.fallbackUpward);
         this.invalidate();
         this.showHint();
         if (oldIndex != this.focusedIndex) {
            this.vibrateOnFocus();
         }

         AlphabeticIndexBar.OnFocusedAlphabetChangeListener listener = this.focusedChangeListener;
         if (listener != null) {
            listener.OnFocusedAlphabetChanged(oldContent, this.focusedContent);
         }
      }

   }

   public interface OnFocusedAlphabetChangeListener {
      void OnFocusedAlphabetChanged(String oldAlphabet, String newAlphabet);
   }
}
