/*
 * Lazily creates one shared holder of app settings; getInstance builds it on the first call and
 * returns it afterwards.
 */
package jaltetix.phone.app;

public final class AppConfig2 {
				private static AppConfig2 instance = null;

				public static AppConfig2 getInstance() {
								if (instance == null)
												instance = new AppConfig2();
								return instance;
				}

				Boolean indexFirst;
				String serverUrl;
				Boolean keepLogin;
				int columnCount;
				String userName;
				String accountId;
				Boolean useFirstLevelMenu;
}
