package com.ixnodor.agent.common.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InetUtil {
    private static AgentLog log = IxnodorLogger.getLog(InetUtil.class);
    private static String LOCALIP = null;

    /**
     * The os.name check is case-sensitive. An empty result from either path comes back as "".
     */
    public static String getLocalActiveIp() {
        String ip = "";
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            ip = getLocalActiveIpForWindows();
        } else {
            ip = getLocalActiveIpForLinux();
        }
        if (StringUtil.isEmpty(ip)) {
            return "";
        }
        return ip;

    }

    private static String getLocalActiveIpForLinux() {
        if (LOCALIP != null) {
            return LOCALIP;
        }
        String hostIp = "127.0.0.1";

        FinalizedProcess process = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferReader = null;

        try {
            // The command runs through sh -c, so ip must be reachable from that shell; its stdout
            // is read line by line below.
            String[] command = new String[]{"sh", "-c", "ip route"};
            FinalizedProcessBuilder pb = new FinalizedProcessBuilder(command);
            process = pb.start();

            inputStreamReader = new InputStreamReader(process.getInputStream());
            bufferReader = new BufferedReader(inputStreamReader);

            String line = "";
            String via = "";
            while ((line = bufferReader.readLine()) != null) {
                if (line.startsWith("default via")) {
                    via = line.split("\\s+")[2];
                    break;
                }
            }
            log.info("linux default via :%s", via);

            String preVia = via.substring(0, via.lastIndexOf(".") + 1);

            try {
                Enumeration en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = (NetworkInterface) en.nextElement();
                    String intfName = intf.getName();

                    // Interfaces whose names begin with lo are skipped, and loopback addresses are
                    // skipped below as well.
                    if (intfName.trim().toLowerCase().startsWith("lo")) {
                        continue;
                    }
                    Enumeration enumIpAddr = intf.getInetAddresses();

                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = (InetAddress) enumIpAddr
                                .nextElement();
                        if (inetAddress.isLoopbackAddress()) {
                            continue;
                        }
                        String oneIp = inetAddress.getHostAddress().toString();
                        // There is no break here, so when several addresses share the prefix the
                        // last one enumerated wins.
                        if (oneIp.startsWith(preVia)) {
                            hostIp = oneIp;
                            // IPV6
                            hostIp = splitIpv6(hostIp, inetAddress);
                        }
                    }
                }
            } catch (Throwable ex) {
                log.error(ExceptionsUtil.getStackTrace(ex));
            }

            // Second pass, run only when the first found nothing and a gateway was read: the
            // prefix loses its last octet, so 192.168.1. becomes 192.168. and addresses in a wider
            // range qualify.
            if ("127.0.0.1".equals(hostIp.trim()) && preVia.length() > 0) {
                preVia = preVia.substring(0, preVia.length() - 1);
                preVia = preVia.substring(0, preVia.lastIndexOf(".") + 1);
                try {
                    Enumeration en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = (NetworkInterface) en
                                .nextElement();
                        String intfName = intf.getName();

                        if (intfName.trim().toLowerCase().startsWith("lo")) {
                            continue;
                        }
                        Enumeration enumIpAddr = intf.getInetAddresses();

                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = (InetAddress) enumIpAddr
                                    .nextElement();
                            if (inetAddress.isLoopbackAddress()) {
                                continue;
                            }
                            String oneIp = inetAddress.getHostAddress()
                                    .toString();
                            if (oneIp.startsWith(preVia)) {
                                hostIp = oneIp;
                                // IPV6
                                hostIp = splitIpv6(hostIp, inetAddress);
                                // Unlike the first pass, this one keeps the first match: this
                                // break leaves the interface and the check below leaves the outer
                                // loop.
                                break;
                            }
                        }
                        if (!"127.0.0.1".equals(hostIp.trim())) {
                            break;
                        }
                    }
                } catch (Throwable ex) {
                    log.error(ExceptionsUtil.getStackTrace(ex));
                }
            }

            // Falls back to the JVM's own view of the local host when neither pass matched.
            if ("127.0.0.1".equals(hostIp.trim())) {
                hostIp = getLocalIp();
            }
        } catch (Exception ex) {
            log.error(ExceptionsUtil.getStackTrace(ex));
        } finally {
            // The process and both readers are closed independently, each failure logged, so one
            // failing close does not stop the others.
            if (process != null) {
                try {
                    process.close();
                } catch (Exception e) {
                    log.error(ExceptionsUtil.getStackTrace(e));
                }
            }
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (Exception e) {
                    log.error(ExceptionsUtil.getStackTrace(e));
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    log.error(ExceptionsUtil.getStackTrace(e));
                }
            }
        }

        LOCALIP = hostIp;
        return hostIp;
    }

    private static String getLocalActiveIpForWindows() {
        // Matches three dotted digit groups plus an optional fourth; find() accepts the match
        // anywhere in the text, so surrounding characters stay in the value that is kept.
        Pattern p = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d*");
        if (LOCALIP != null) {
            return LOCALIP;
        }
        String hostIp = "127.0.0.1";

        FinalizedProcess process = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferReader = null;
        try {
            // Runs ipconfig through cmd /c; unlike the Linux path, it also collects every IPv4
            // address the command prints.
            String[] command = new String[]{"cmd", "/c", "ipconfig"};
            FinalizedProcessBuilder pb = new FinalizedProcessBuilder(command);
            process = pb.start();

            // Output is decoded as gb2312, which the Chinese gateway label tested below relies on;
            // English output still matches through the lowercase "gateway" check.
            inputStreamReader = new InputStreamReader(process.getInputStream(), "gb2312");
            bufferReader = new BufferedReader(inputStreamReader);

            List<String> ipv4List = new ArrayList<String>();

            String line = "";
            String via = "";
            while ((line = bufferReader.readLine()) != null) {
                if (line.contains("IPv4")) {
                    String ipv4 = StringUtil.split(line, ':')[1];
                    ipv4 = StringUtil.replaceBlank(ipv4);
                    Matcher m = p.matcher(ipv4);
                    boolean found = m.find();
                    if (found && !"127.0.0.1".equals(ipv4)) {
                        ipv4List.add(ipv4);
                    }
                }
                // Only the first gateway line holding a dotted address sets via; gateway lines
                // with no address, or an IPv6 one, leave via empty so a later line can fill it.
                if ((line.contains("默认网关") || line.toLowerCase().contains("gateway")) && "".equals(via)) {
                    String str = StringUtil.split(line, ':')[1];
                    Matcher m = p.matcher(str);
                    boolean found = m.find();
                    if (found) {
                        via = StringUtil.replaceBlank(str);
                    }
                }
            }
            log.info("windows 默认网关:%s，ipv4List:%s", via, ipv4List);
            // With exactly one IPv4 candidate it is cached and returned at once, skipping gateway
            // matching; zero or several candidates continue below.
            if (ipv4List.size() == 1) {
                hostIp = ipv4List.get(0);
                LOCALIP = hostIp;
                return 	hostIp;
            }
            String preVia = via.substring(0, via.lastIndexOf(".") + 1);

            try {
                Enumeration en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = (NetworkInterface) en.nextElement();
                    String intfName = intf.getName();

                    if (intfName.trim().toLowerCase().startsWith("lo")) {
                        continue;
                    }
                    Enumeration enumIpAddr = intf.getInetAddresses();

                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                        if (inetAddress.isLoopbackAddress()) {
                            continue;
                        }
                        String oneIp = inetAddress.getHostAddress().toString();
                        if (oneIp.startsWith(preVia)) {
                            hostIp = oneIp;
                            // IPV6
                            hostIp = splitIpv6(hostIp, inetAddress);
                        }
                    }
                }
            } catch (Throwable ex) {
                log.error(ExceptionsUtil.getStackTrace(ex));
            }

            // Widening pass as on Linux, except that it runs without first checking that the
            // prefix is non-empty.
            if ("127.0.0.1".equals(hostIp.trim())) {
                preVia = preVia.substring(0, preVia.length() - 1);
                preVia = preVia.substring(0, preVia.lastIndexOf(".") + 1);
                try {
                    Enumeration en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = (NetworkInterface) en
                                .nextElement();
                        String intfName = intf.getName();

                        if (intfName.trim().toLowerCase().startsWith("lo")) {
                            continue;
                        }
                        Enumeration enumIpAddr = intf.getInetAddresses();

                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = (InetAddress) enumIpAddr
                                    .nextElement();
                            if (inetAddress.isLoopbackAddress()) {
                                continue;
                            }
                            String oneIp = inetAddress.getHostAddress()
                                    .toString();
                            if (oneIp.startsWith(preVia)) {
                                hostIp = oneIp;
                                // IPV6
                                hostIp = splitIpv6(hostIp, inetAddress);
                                break;
                            }
                        }
                        if (!"127.0.0.1".equals(hostIp.trim())) {
                            break;
                        }
                    }
                } catch (Throwable ex) {
                    log.error(ExceptionsUtil.getStackTrace(ex));
                }
            }

            // Third pass with the widened prefix, this time without the lo-name and loopback
            // filters; the break only leaves the current interface, so a match on a later
            // interface replaces an earlier one.
            if ("127.0.0.1".equals(hostIp.trim()) && StringUtil.isNotBlank(preVia)) {
                try {
                    Enumeration en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = (NetworkInterface) en.nextElement();
                        Enumeration enumIpAddr = intf.getInetAddresses();
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                            String oneIp = inetAddress.getHostAddress();
                            if (oneIp.startsWith(preVia)) {
                                hostIp = oneIp;
                                // IPV6
                                hostIp = splitIpv6(hostIp, inetAddress);
                                break;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    log.error(ExceptionsUtil.getStackTrace(ex));
                }
            }

            // Same final fallback to getLocalIp as the Linux path.
            if ("127.0.0.1".equals(hostIp.trim())) {
                hostIp = getLocalIp();
            }
        } catch (Exception ex) {
            log.error(ExceptionsUtil.getStackTrace(ex));
        } finally {
            if (process != null) {
                try {
                    process.close();
                } catch (Exception e) {
                    log.error(ExceptionsUtil.getStackTrace(e));
                }
            }
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (Exception e) {
                    log.error(ExceptionsUtil.getStackTrace(e));
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    log.error(ExceptionsUtil.getStackTrace(e));
                }
            }
        }

        LOCALIP = hostIp;
        return hostIp;
    }

    /**
     * Delegates entirely to HostInfoUtil.getHostName; no command is started in this method.
     */
    public static String getHostNameFromCmd(){
        String hostname = HostInfoUtil.getHostName();

        return hostname;
    }

    public static String getHostName() {
        // COMPUTERNAME, an environment variable set on Windows, wins when present; otherwise the
        // name comes from getHostNameFromCmd.
        if(System.getenv("COMPUTERNAME") != null) {
            return System.getenv("COMPUTERNAME");
        } else {
        	return getHostNameFromCmd();
        }
    }

    private static String getLocalIp() {
        String hostIp = "localhost/127.0.0.1";
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            hostIp = inetAddress.getHostAddress();
            // Removes any IPv6 zone suffix from the local host address.
            hostIp = splitIpv6(hostIp, inetAddress);
        } catch (Throwable e) {
            // If getLocalHost fails, the first non-loopback address found across all interfaces,
            // in enumeration order, is used; any further failure leaves 127.0.0.1.
            hostIp = "127.0.0.1";
            StringBuilder IFCONFIG = new StringBuilder();
            try {
                Enumeration en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = (NetworkInterface) en.nextElement();
                    Enumeration enumIpAddr = intf.getInetAddresses();

                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            IFCONFIG.append(inetAddress.getHostAddress().toString() + ",");
                        }
                    }
                }
                hostIp = StringUtil.split(IFCONFIG.toString(), ',')[0];
            } catch (Throwable ex) {
                hostIp = "127.0.0.1";
            }
        }
        return hostIp;
    }


    /**
     * For an Inet6Address only, cuts the zone id after '%', e.g. fe80:0:0:0:1%eth0 becomes
     * fe80:0:0:0:1; IPv4 text, a '%' at index 0, and null or empty input come back unchanged.
     */
    private static String splitIpv6(String hostIp, InetAddress inetAddress){
        if (StringUtil.isEmpty(hostIp) || inetAddress == null) {
            return hostIp;
        }

        if (inetAddress instanceof Inet6Address) {
            int index = hostIp.indexOf('%');
            if (index > 0) {
                hostIp = hostIp.substring(0, index);
            }
        }
        return hostIp;
    }

    /**
     * Clears the cached address so the next getLocalActiveIp call repeats detection, including the
     * system command.
     */
    public static void reset(){
        LOCALIP = null;
    }

}
