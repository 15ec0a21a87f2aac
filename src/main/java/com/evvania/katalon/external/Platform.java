/*
 * Lists the five desktop build targets, each with a hyphenated name, OS, architecture and UI
 * toolkit. Scan joins OS, toolkit and arch to find a build folder, and uses the name for the
 * output folder.
 */
package com.evvania.katalon.external;

public enum Platform {
    MACOS_x86_64("macosx-x86_64", "macosx", "x86_64", "cocoa"),
    WIN32_X86("win32-x86", "win32", "x86", "win32"),
    WIN32_X86_64("win32-x86_64", "win32", "x86_64", "win32"),
    LINUX_X86("linux-x86", "linux", "x86", "gtk"),
    LINUX_X86_64("linux-x86_64", "linux", "x86_64", "gtk");

    private String name;

    private String os;

    private String arch;

    private String toolkit;

    Platform(String name, String os, String arch, String toolkit) {
        this.name = name;
        this.os = os;
        this.arch = arch;
        this.toolkit = toolkit;
    }

    public int getValue() {
        // Numbers the constants from one in declaration order, so MACOS_x86_64 is 1 and
        // LINUX_X86_64 is 5; reordering the constants changes these values.
        return ordinal() + 1;
    }

    @Override
    public String toString() {
        // Gives all four fields, which is why the progress logs print a constant as a
        // brace-wrapped record instead of its enum name.
        return "{name=" + name + ", os=" + os + ", arch=" + arch + ", toolkit=" + toolkit + "}";
    }

    public String getOS() {
        return os;
    }

    public String getArch() {
        return arch;
    }

    public String getToolkit() {
        return toolkit;
    }

    /**
     * 
     * @return string value format like win32-x86, macosx-x86_64
     */
    public String getName() {
        return name;
    }
}
