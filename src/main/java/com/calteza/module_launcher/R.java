package com.calteza.module_launcher;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static final int black = 0x7f060025;
		public static final int black_overlay = 0x7f060026;
		public static final int btn_selector_color = 0x7f060031;
		public static final int light_blue_600 = 0x7f06007d;
		public static final int light_blue_900 = 0x7f06007e;
		public static final int light_blue_A200 = 0x7f06007f;
		public static final int light_blue_A400 = 0x7f060080;
		public static final int purple_200 = 0x7f0600cf;
		public static final int purple_500 = 0x7f0600d0;
		public static final int purple_700 = 0x7f0600d1;
		public static final int teal_200 = 0x7f0600e8;
		public static final int teal_700 = 0x7f0600e9;
		public static final int white = 0x7f060106;

	}

	public static final class drawable {
		private drawable() {}

		public static final int dialog_background = 0x7f0800b9;
		public static final int hok_btn_blue = 0x7f0800be;
		public static final int hok_btn_gold = 0x7f0800bf;
		public static final int hok_login_btn_voiceon = 0x7f0800c0;
		public static final int hok_notice_left = 0x7f0800c1;
		public static final int hok_notice_right = 0x7f0800c2;
		public static final int ic_launcher_background = 0x7f0800c4;
		public static final int ic_launcher_foreground = 0x7f0800c5;
		public static final int progress_bar = 0x7f080119;

	}

	public static final class id {
		private id() {}

		public static final int announcementLayout = 0x7f09004e;
		public static final int announcementText = 0x7f09004f;
		public static final int announcementTextLayout = 0x7f090050;
		public static final int announcementTitle = 0x7f090051;
		public static final int backgroundImg = 0x7f090065;
		public static final int black_mask = 0x7f09006a;
		public static final int fatMessageBoxButtonLinearLayout = 0x7f0900e2;
		public static final int fatMessageBoxTextView = 0x7f0900e3;
		public static final int fragmentFatMessageBoxRoot = 0x7f0900ee;
		public static final int fragment_container = 0x7f0900ef;
		public static final int imageView = 0x7f090107;
		public static final int progressBar = 0x7f090155;
		public static final int progressBarBriefText = 0x7f090156;
		public static final int progressBarDetailText = 0x7f090157;
		public static final int progressBarLayout = 0x7f090158;
		public static final int progressBarProgressText = 0x7f090159;
		public static final int rootFrameLayout = 0x7f090170;
		public static final int splashVideo_container = 0x7f0901a5;
		public static final int video_texture_view = 0x7f090213;
		public static final int viewBackground = 0x7f090214;

	}

	public static final class layout {
		private layout() {}

		public static final int activity_calteza_main = 0x7f0c0020;
		public static final int fragment_announcement = 0x7f0c003d;
		public static final int fragment_background = 0x7f0c003e;
		public static final int fragment_calteza_fat_message_box = 0x7f0c003f;
		public static final int fragment_progressbar = 0x7f0c0040;
		public static final int fragment_splashvideo = 0x7f0c0041;

	}

	public static final class mipmap {
		private mipmap() {}

		public static final int ic_launcher = 0x7f0e0000;
		public static final int ic_launcher_round = 0x7f0e0001;

	}

	public static final class string {
		private string() {}

		public static final int unpack_brief = 0x7f100259;

	}

	public static final class style {
		private style() {}

		public static final int ThemeOverlay_CalteZaAndroidTests_FullscreenContainer = 0x7f110191;
		public static final int Theme_CalteZaAndroidTests = 0x7f110179;
		public static final int Theme_CalteZaAndroidTests_Fullscreen = 0x7f11017a;
		public static final int Widget_Theme_CalteZaAndroidTests_ActionBar_Fullscreen = 0x7f110210;
		public static final int Widget_Theme_CalteZaAndroidTests_ButtonBar_Fullscreen = 0x7f110211;

	}

	public static final class xml {
		private xml() {}

		public static final int backup_rules = 0x7f120002;
		public static final int data_extraction_rules = 0x7f120003;
	}
}
