package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f040086;

    public static final int cardCornerRadius = 0x7f040087;

    public static final int cardElevation = 0x7f040088;

    public static final int cardMaxElevation = 0x7f04008a;

    public static final int cardPreventCornerOverlap = 0x7f04008b;

    public static final int cardUseCompatPadding = 0x7f04008d;

    public static final int contentPadding = 0x7f040104;

    public static final int contentPaddingBottom = 0x7f040105;

    public static final int contentPaddingLeft = 0x7f040107;

    public static final int contentPaddingRight = 0x7f040108;

    public static final int contentPaddingTop = 0x7f04010a;

    public static final int cardViewStyle = 0x7f04008e;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f060077;

    public static final int cardview_light_background = 0x7f060078;

    public static final int cardview_shadow_end_color = 0x7f060079;

    public static final int cardview_shadow_start_color = 0x7f06007a;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f0700be;

    public static final int cardview_default_elevation = 0x7f0700bf;

    public static final int cardview_default_radius = 0x7f0700c0;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f12001d;

    public static final int CardView = 0x7f120121;

    public static final int CardView_Dark = 0x7f120122;

    public static final int CardView_Light = 0x7f120123;

    private style() {}
  }

  public static final class styleable {
    public static final int[] CardView = { 0x0101013f, 0x01010140, 0x7f040086, 0x7f040087, 0x7f040088, 0x7f04008a, 0x7f04008b, 0x7f04008d, 0x7f040104, 0x7f040105, 0x7f040107, 0x7f040108, 0x7f04010a };

    public static final int CardView_android_minWidth = 0;

    public static final int CardView_android_minHeight = 1;

    public static final int CardView_cardBackgroundColor = 2;

    public static final int CardView_cardCornerRadius = 3;

    public static final int CardView_cardElevation = 4;

    public static final int CardView_cardMaxElevation = 5;

    public static final int CardView_cardPreventCornerOverlap = 6;

    public static final int CardView_cardUseCompatPadding = 7;

    public static final int CardView_contentPadding = 8;

    public static final int CardView_contentPaddingBottom = 9;

    public static final int CardView_contentPaddingLeft = 10;

    public static final int CardView_contentPaddingRight = 11;

    public static final int CardView_contentPaddingTop = 12;

    private styleable() {}
  }
}
