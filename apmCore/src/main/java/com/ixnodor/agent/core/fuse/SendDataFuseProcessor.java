/*
 * Extends the exception-count fuse for data sending: it names itself "SendData", reads its
 * exception limit from the fuse configuration, and serializes every error-count update through one
 * class-wide lock.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.core.config.AgentConfig;

/**
 * 
 * <b>类名称：</b>SendDataFuseProcessor<br>
 * <b>
 * 类描述：
 * </b><br>
 * 熔断信息
 */
public class SendDataFuseProcessor extends AExcCountFuse {

	public SendDataFuseProcessor() {
		super("SendData");
	}
	@Override
	public void setFusedConfig(AgentConfig conf) {
        setErrorMax(conf.getFuseModel().getFuseSendDataExcMaxCount(), 10);
    }
	
	/**
	 * Static, so one lock is shared by all instances and every addErrorCount call on any instance
	 * runs one at a time.
	 */
	private static volatile byte[] sendErrorCountLock = new byte[0];
	/**
	 * 说明：发送数据失败统计次数，并判断是否进行熔断
	 * @param isFused 当前状态是否为熔断
	 * @return true:当前状态是熔断,不希望继续累加错误次数
	 * 			false:当前状态没有熔断，进行累加错误次数
	 */
	@Override
	public boolean addErrorCount(boolean isFused){
		synchronized (sendErrorCountLock) {
			return super.addErrorCount(isFused);
		}
	}
}
