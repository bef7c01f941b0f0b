// Stand-in for the ML library's configuration: the home directory under which trained models are
// kept (<home>/output/<modelId>).
package com.zlabs.ml.wrapper.conf;

import java.io.File;

public class MLConf {

    private static volatile String home = System.getProperty("mlservice.dir", System.getProperty("java.io.tmpdir"));

    private MLConf() {
    }

    public static void init(String homeDir, boolean createSamples) throws Exception {
        File dir = new File(homeDir, "output");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Exception("Cannot create the model directory " + dir);
        }
        home = homeDir;
    }

    public static String getHome() {
        return home;
    }
}
