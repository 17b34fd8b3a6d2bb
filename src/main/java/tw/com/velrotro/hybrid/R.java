package tw.com.velrotro.hybrid;

public final class R {
    public static final class string {
        private string() {
        }

        public static final int app_name = 2131623966;
    }

    private R() {
    }
}
