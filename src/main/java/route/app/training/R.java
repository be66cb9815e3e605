package route.app.training;

public final class R {
	private R(){}

	public static final class drawable{
		public static int ic_launcher=0x7f0700a9;
		public static int launch_background=0x7f0700b4;
		private drawable(){}
	}

	public static final class mipmap{
		public static int ic_launcher=0x7f0e0000;
		public static int ic_launcher_foreground=0x7f0e0001;
		public static int ic_launcher_round=0x7f0e0002;
		private mipmap(){}
	}

	public static final class string{
		public static int gcm_defaultSenderId=0x7f110068;
		public static int google_api_key=0x7f110069;
		public static int google_app_id=0x7f11006a;
		public static int google_crash_reporting_api_key=0x7f11006b;
		public static int google_storage_bucket=0x7f11006d;
		public static int project_id=0x7f1100e7;
		private string(){}
	}

	public static final class style{
		public static int LaunchTheme=0x7f120128;
		public static int NormalTheme=0x7f120140;
		private style(){}
	}

	public static final class xml{
		public static int provider_paths=0x7f140005;
		private xml(){}
	}
}
