package com.amazon.device.bluetoothdfulib;

public final class R {
	public static final class string {
		public static final int controller_name_full = 2131034116;
		public static final int controller_name_short = 2131034113;
		public static final int controller_update_apply_text = 2131034121;
		public static final int controller_update_download_text = 2131034122;
		public static final int controller_update_introduction_text = 2131034120;
		public static final int host_name_fire_tv = 2131034123;
		public static final int host_name_fire_tv_stick = 2131034124;
		public static final int inigo_name_full = 2131034114;
		public static final int remote_name_full = 2131034115;
		public static final int remote_name_short = 2131034112;
		public static final int remote_update_apply_text = 2131034118;
		public static final int remote_update_download_text = 2131034119;
		public static final int remote_update_introduction_text = 2131034117;
	}

	public static final class drawable {
		public static final int ic_launcher = 2130837511;
	}
}
