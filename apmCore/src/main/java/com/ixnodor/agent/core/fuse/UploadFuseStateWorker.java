/*
 * A background worker that, every 30 seconds, syncs the fuse state with the native layer and
 * reports it to a server whenever the state or its description changes. run waits 3 seconds, then
 * loops while running is set and the thread is not interrupted, sleeping and then calling
 * checkFuseState. checkFuseState keeps the last successfully uploaded state and description. A
 * failed upload therefore leaves them unchanged, and the next cycle tries again. start must be
 * called to launch the thread, and stop only clears the flag.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.util.HttpUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadFuseStateWorker implements Runnable {
	
	private static final AgentLog log = IxnodorLogger.getLog(UploadFuseStateWorker.class);
	
	private Thread thread;
	private final AtomicBoolean running = new AtomicBoolean(false);
	
	/**
	 * -1 never equals a computed state of 0 or 1, so the first check always counts as a change.
	 */
	private int lastFuseState=-1;
	private String lastFuseDescribe="";
	
	public void checkFuseState(){
		try {
			int fusestate = NativeUtil.traceNativeImpl.asynSendFuseState();
			FuseProcessor.setSendDataFuseError(fusestate);
			int state = FuseProcessor.getUploadFuseState()?1:0; 
			String desc = FuseProcessor.getUploadFuseDescribe();
			log.info("Last fuseState = [%s], fuseDescribe = [%s]; Current fuseState = [%s], fuseDescribe = [%s]",lastFuseState,lastFuseDescribe,state,desc);
			// A change in either the numeric state or the description triggers an upload.
			if((lastFuseState!=state) || !(lastFuseDescribe.equals(desc))){
				// The monitor log is skipped on the very first report, when there was no earlier
				// state to compare with.
				if(lastFuseState!=-1){
					log.monitor("Current fuseState = [%s], fuseDescribe = [%s]",state,desc);
				}
				//关闭模块，不继续发送内容
				boolean lowVersionsEnable =  AgentConfig.getInstance().getUrlModel().isLowVersionsEnable();
				if(lowVersionsEnable){
					return;
				}
				//阻塞发送
				boolean bl = false;
				// Up to three attempts, each telling the native side the current fuse state before
				// posting. The remembered values update only on success, so if all three fail the
				// change is retried on the next cycle.
				for(int sendcount=3;sendcount>0;sendcount--){
					NativeUtil.traceNativeImpl.asynFuseState(FuseProcessor.getUploadFuseState());
					bl = uploadFuseState(state, desc);
					if(bl){
						lastFuseState = state;
						lastFuseDescribe = desc;
						break;
					}
				}
			}
		} catch (Exception ex) {
			log.error("checkFuseState Exception : ", ex);
		}
	}
	
	public boolean uploadFuseState(int state,String desc){
		try {
			// LinkedHashMap keeps insertion order, so the JSON fields appear in the order put
			// here.
			Map<String,Object> jsonObject = new LinkedHashMap<>();
			String version = AgentConfig.getInstance().getBasicModel().getDataVersion();
			jsonObject.put("version", version);  //数据格式版本
			jsonObject.put("accountId", AgentConfig.getInstance().getBasicModel().getAccountId());
			jsonObject.put("agentId", AgentConfig.getInstance().getBasicModel().getAgentId());
			jsonObject.put("fuseState", state);
			jsonObject.put("fuseDescribe", desc);
			jsonObject.put("appId", AgentConfig.getInstance().getBasicModel().getAppId());
			String fuse = JSONUtil.toJSONString(jsonObject);
			String url = AgentConfig.getInstance().getUrlModel().getFuseStateUrl();
			log.info("Send fuseState request url [%s], data [%s]", url, fuse);
			String result= HttpUtil.httpPost(url, fuse);
			log.info("Fuse State response  [%s]", result);
			Map<String, Object> resultMap = JSONUtil.parseAsMap(result);
			// Success requires a "code" field whose string form is exactly "1000". Any other
			// response, or any exception, returns false.
			if(resultMap.get("code") != null
					&& "1000".equals(resultMap.get("code").toString())){
				return true;
			}
			return false;
		} catch (Exception ex) {
			log.error("uploadFuseState Exception : ", ex);
			return false;
		}
	}

	@Override
	public void run() {
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e1) {
			log.warn("sleep license.cycle.interval failed :%s",e1);
		}
		while (	(!Thread.currentThread().isInterrupted())
				&& running.get() ) {
			try {
				// The sleep comes before each check, so the first check happens about 33 seconds
				// after the thread starts.
				Thread.sleep(30000);
			} catch (Exception e) {
				log.warn("sleep fuseState failed :%s",e);
			}
			checkFuseState();
		}
	}
	
	public void start() {
		synchronized (this) {
            // thread is never reset, so each instance creates at most one thread however often
            // start is called.
            if (thread == null) {
                try {
                    thread = new Thread(this);
                    thread.setName("APM-FuseState-Sender");
                    // Daemon, so this thread does not keep the JVM alive on shutdown.
                    thread.setDaemon(true);
                    running.set(true);
                    thread.start();
                } catch (Exception e) {
                    log.error("Error starting SyncTransation -> %s",e, e.toString());
                }
            }
        }
	}
	
	public void stop() {
		// The loop only sees the cleared flag after its current sleep and check finish.
		running.set(false);
	}
}
