package org.caltebex.stabilty.stacktrace;

public final class R {
	public static final class string {
		public static final int org_caltebex_stabilty_stacktrace_cancel = 2131230730;
		public static final int org_caltebex_stabilty_stacktrace_choose = 2131230728;
		public static final int org_caltebex_stabilty_stacktrace_info = 2131230729;
		public static final int org_caltebex_stabilty_stacktrace_ok = 2131230731;
		public static final int org_caltebex_stabilty_stacktrace_subject = 2131230727;
		public static final int org_caltebex_stabilty_stacktrace_title = 2131230726;
	}

	public static final class id {
		public static final int org_caltebex_stabilty_stacktrace_info = 2131492897;
	}

	public static final class drawable {
		public static final int stack_trace_dialog_text = 2130837656;
	}

	public static final class color {
		public static final int bluetoot_devices_dialog_background = 2131165189;
		public static final int bluetoot_devices_dialog_dim_foreground_dark = 2131165190;
		public static final int bluetoot_devices_dialog_dim_foreground_dark_disabled = 2131165192;
		public static final int bluetoot_devices_dialog_dim_foreground_dark_inverse = 2131165191;
	}

	public static final class layout {
		public static final int org_caltebex_stabilty_stacktrace_main = 2130903054;
		public static final int org_caltebex_stabilty_stacktrace_popup = 2130903055;
	}
}
