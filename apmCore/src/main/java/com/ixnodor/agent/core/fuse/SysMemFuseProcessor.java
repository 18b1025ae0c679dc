/*
 * Reports how full system memory is, as a percentage from 0 to 100, to the resource fuse it
 * extends, with busy and free thresholds taken from configuration. When getCurrPercent is called
 * it chooses a platform reader. On Windows it asks the JVM's OperatingSystemMXBean for physical
 * memory sizes. On other systems it parses /proc/meminfo. Both readers return 0 when reading
 * fails.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.core.config.AgentConfig;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

/**
 * 
 * <b>类名称：</b>SysMemFuseProcessor<br>
 * <b>
 * 类描述：
 * </b><br>
 * 系统Memory熔断
 */
public class SysMemFuseProcessor extends AResourceFuse {
	
	public SysMemFuseProcessor() {
		super("System Memory");
	}
	@Override
	public void setFusedConfig(AgentConfig conf) {
        // Both limits pass 3 as the second argument alongside the configured counts.
        setBusyMaxCount(conf.getFuseModel().getFuseSysMemBusyMaxCount(),3);
        setFreeMaxCount(conf.getFuseModel().getFuseSysMemFreeMaxCount(),3);
    }

	@Override
	public double getCurrPercent() {
		double memUsage =0.0;
		// Any os.name containing "Windows" uses the MXBean; every other OS is assumed to expose
		// /proc/meminfo.
		if(System.getProperty("os.name").indexOf("Windows") != -1){
			memUsage = getMemoryPercentForWindows();
		}else{
			memUsage = getMemoryPercentForLinux();
		}
		return memUsage;
	}
	
	
	private double getMemoryPercentForLinux(){
		double memUsage = 0.0;
		Process pro = null;
		Runtime r = Runtime.getRuntime();
		try {
			//linux
			String command = "cat /proc/meminfo";
			pro = r.exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
			String line = null;
			int count = 0 ;
			long totalMem = 0;
			long freeMem = 0;
                        long buffers = 0;
                        long cached = 0;
			while ((line = in.readLine()) != null) {
				log.info("System Mem line : %s", line);
				// meminfo lines look like a key with a colon, a value, and a unit, so index 0 is
				// the key and index 1 the number, in kB.
				String[] memInfo = line.split("\\s+");
				if (memInfo.length < 2){
					continue;
				}
				if (memInfo[0].startsWith("MemTotal")){
					totalMem = Long.parseLong(memInfo[1]);
					count++;
				}else if (memInfo[0].startsWith("MemFree")){
					freeMem = Long.parseLong(memInfo[1]);
					count++;
				}else if (memInfo[0].startsWith("Buffers")){
                                        buffers = Long.parseLong(memInfo[1]);
                                        count++;
                                }else if (memInfo[0].startsWith("Cached")){
                                        cached = Long.parseLong(memInfo[1]);
                                        count++;
                                }
                                
                                // Stops reading once all four fields are found, so the rest of the
                                // file is skipped.
                                if (count == 4){
                                        break;
                                }
			}
			if (totalMem>0){
				// Free, buffers and cache all count as available memory, and units cancel in the
				// ratio. Example: total 8000000, free 1000000, buffers 500000, cached 2500000
				// gives 1 - 4000000/8000000 = 0.5. If MemTotal is never seen, usage stays 0.
				memUsage = 1.0 - (  freeMem + buffers + cached ) / (double)totalMem;
			}
			in.close();
			pro.destroy();
		} catch (Exception e) {
			log.warn("System Mem Used Percent Exception : %s",e);
			memUsage = 0.0;
		}
		log.info("System memory = [%s]",memUsage);
		// Converts the 0–1 fraction into a percentage, so 0.5 becomes 50.
		return memUsage*100;
	}
	
	private double getMemoryPercentForWindows(){
		double memUsage =0.0;
		try {
			OperatingSystemMXBean osmb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();    
            long totalPhysicalMemory = osmb.getTotalPhysicalMemorySize();    
            long freePhysicalMemory = osmb.getFreePhysicalMemorySize();    
            // Used memory is whatever is not reported free. With 16 GB total and 4 GB free this
            // gives 0.75, returned as 75.
            memUsage = 1.0 - ((double)freePhysicalMemory/totalPhysicalMemory); 
		} catch (Exception e) {
			log.error("System Mem Used Percent Exception : %s",e);
		}
		log.info("System memory = [%s]",memUsage);
		return memUsage*100;
	}
}
