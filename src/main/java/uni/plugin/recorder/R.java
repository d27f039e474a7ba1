package uni.plugin.recorder;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 2131558427;

        private string() {
        }
    }
}
