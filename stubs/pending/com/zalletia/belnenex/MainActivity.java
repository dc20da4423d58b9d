package com.zalletia.belnenex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * PENDING: stands for src/main/java's MainActivity (still excluded from the compiler, and pulled in
 * through javac's source path by RemotePlayer) until it compiles; drop this and its javac line in
 * pom.xml then.
 */
public class MainActivity {
    public static List<File> playlist = new ArrayList<>();
}
