package com.evvania.katalon.machine.utils;

import com.evvania.katalon.util.FileHashUtil;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

/**
 * A stable id of this machine: the system's machine id where there is one, else a hash of the host name.
 */
public class MachineUtil {

    private static final String[] MACHINE_ID_FILES = { "/etc/machine-id", "/var/lib/dbus/machine-id" };

    private static String machineId;

    private MachineUtil() {
    }

    public static synchronized String getMachineId() {
        if (machineId == null) {
            machineId = readMachineId();
        }
        return machineId;
    }

    private static String readMachineId() {
        for (String file : MACHINE_ID_FILES) {
            try {
                String id = Files.readString(Path.of(file), StandardCharsets.UTF_8).trim();
                if (StringUtils.isNotBlank(id)) {
                    return id;
                }
            } catch (Exception e) {
                // try the next source
            }
        }
        try {
            return FileHashUtil.hash(InetAddress.getLocalHost().getHostName(), "SHA-256");
        } catch (Exception e) {
            return "unknown";
        }
    }
}
