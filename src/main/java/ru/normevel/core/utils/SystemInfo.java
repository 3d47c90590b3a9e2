/*
 * Reads hardware identifiers of a Windows machine. Serial numbers come from WMI queries run by a
 * generated VBScript, and the MAC address comes from the interface that carries the local host
 * address. getSN does the script work, and the two serial getters only choose the WMI class.
 * Failures return an empty or partial string rather than throwing.
 */
package ru.normevel.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Получить физические параметры компьютера (Windows)
 */
public class SystemInfo {

    /**
     * pFilter is appended to "Win32_" to name the WMI class, so "DiskDrive" queries
     * Win32_DiskDrive; only the first item's SerialNumber is echoed.
     */
    public static String getSN(String pFilter) {
        String result = "";
        try {
            File file = File.createTempFile("motherboard", ".vbs");
            // The temporary script is removed only when the JVM exits, not when this call ends.
            file.deleteOnExit();
            FileWriter fw = new FileWriter(file);

            String vbs = "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                    + "Set colItems = objWMIService.ExecQuery _ \n"
                    + "   (\"Select * from Win32_" + pFilter + "\") \n"
                    + "For Each objItem in colItems \n"
                    + "    Wscript.Echo objItem.SerialNumber \n"
                    + "    exit for  ' do the first cpu only! \n" + "Next \n";

            fw.write(vbs);
            fw.close();
            // the script's path is one argument, spaces and all
            Process p = Runtime.getRuntime().exec(
                    new String[] {"cscript", "//NoLogo", file.getPath()});
            BufferedReader input = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));
            String line;
            // Output lines are joined with no separator until the process closes its output; the
            // final trim drops surrounding whitespace.
            while ((line = input.readLine()) != null) {
                result += line;
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.trim();
    }

    public static String getMotherboardSN() {
        return getSN("BaseBoard");
    }

    public static String getHDDSN() {
        return getSN("DiskDrive");
    }

    public static String getMACAddress() {
        StringBuffer mac = new StringBuffer();
        try {
            NetworkInterface network = NetworkInterface
                    .getByInetAddress(InetAddress.getLocalHost());
            if (network != null) {
                byte[] mac_b = network.getHardwareAddress();
                if (mac_b != null) {
                    // Each byte becomes two uppercase hex digits joined by '-', so {0x00, 0x1A,
                    // 0x2B} gives "00-1A-2B". If there is no interface or no hardware address, the
                    // result stays empty.
                    for (int i = 0; i < mac_b.length; i++) {
                        mac.append(String.format("%02X", mac_b[i]));
                        if (i < mac_b.length - 1) {
                            mac.append('-');
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mac.toString();
    }


    public static void main(String[] args) {
        System.out.println(SystemInfo.getHDDSN());
    }

}
