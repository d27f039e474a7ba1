package io.dcloud.uni_modules.wrsUtsEarphone;

public final class R {

    private R() {
    }
}
