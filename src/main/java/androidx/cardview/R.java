package androidx.cardview;

public final class R {

	private R() {
	}

	public static final class attr {
		public static final int cardBackgroundColor = 0x7f04007c;
		public static final int cardCornerRadius = 0x7f04007d;
		public static final int cardElevation = 0x7f04007e;
		public static final int cardMaxElevation = 0x7f040080;
		public static final int cardPreventCornerOverlap = 0x7f040081;
		public static final int cardUseCompatPadding = 0x7f040082;
		public static final int cardViewStyle = 0x7f040083;
		public static final int contentPadding = 0x7f0400df;
		public static final int contentPaddingBottom = 0x7f0400e0;
		public static final int contentPaddingLeft = 0x7f0400e2;
		public static final int contentPaddingRight = 0x7f0400e3;
		public static final int contentPaddingTop = 0x7f0400e5;

		private attr() {
		}
	}

	public static final class color {
		public static final int cardview_dark_background = 0x7f060035;
		public static final int cardview_light_background = 0x7f060036;
		public static final int cardview_shadow_end_color = 0x7f060037;
		public static final int cardview_shadow_start_color = 0x7f060038;

		private color() {
		}
	}

	public static final class dimen {
		public static final int cardview_compat_inset_shadow = 0x7f070059;
		public static final int cardview_default_elevation = 0x7f07005a;
		public static final int cardview_default_radius = 0x7f07005b;

		private dimen() {
		}
	}

	public static final class style {
		public static final int Base_CardView = 0x7f12000e;
		public static final int CardView = 0x7f1200e3;
		public static final int CardView_Dark = 0x7f1200e4;
		public static final int CardView_Light = 0x7f1200e5;

		private style() {
		}
	}

	public static final class styleable {

		public static final int[] CardView;
		public static final int CardView_android_minHeight;
		public static final int CardView_android_minWidth;
		public static final int CardView_cardBackgroundColor;
		public static final int CardView_cardCornerRadius;
		public static final int CardView_cardElevation;
		public static final int CardView_cardMaxElevation;
		public static final int CardView_cardPreventCornerOverlap;
		public static final int CardView_cardUseCompatPadding;
		public static final int CardView_contentPadding;
		public static final int CardView_contentPaddingBottom;
		public static final int CardView_contentPaddingLeft;
		public static final int CardView_contentPaddingRight;
		public static final int CardView_contentPaddingTop;

		static {
			CardView_android_minHeight = 1;
			CardView_android_minWidth = 0;
			CardView_cardBackgroundColor = 2;
			CardView_cardCornerRadius = 3;
			CardView_cardElevation = 4;
			CardView_cardMaxElevation = 5;
			CardView_cardPreventCornerOverlap = 6;
			CardView_cardUseCompatPadding = 7;
			CardView_contentPadding = 8;
			CardView_contentPaddingBottom = 9;
			CardView_contentPaddingLeft = 10;
			CardView_contentPaddingRight = 11;
			CardView_contentPaddingTop = 12;
			CardView = new int[]{android.R.attr.minWidth, android.R.attr.minHeight, 0x7f04007c, 0x7f04007d, 0x7f04007e, 0x7f040080, 0x7f040081, 0x7f040082, 0x7f0400df, 0x7f0400e0, 0x7f0400e2, 0x7f0400e3, 0x7f0400e5};
		}

		private styleable() {
		}
	}
}
