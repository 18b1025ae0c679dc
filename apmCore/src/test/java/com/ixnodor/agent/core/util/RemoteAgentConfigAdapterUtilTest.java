package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.remoteconfig.RemoteAgentConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteBusiIdConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransMethod;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransRuleType;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransSymbol;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransURLType;
import com.ixnodor.agent.common.remoteconfig.RemoteSessionParamType;
import com.ixnodor.agent.common.remoteconfig.RemoteThreadType;
import com.ixnodor.agent.common.remoteconfig.adapter.RemoteSyncConfigAdpater;
import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.core.config.impl.ServerConfigImpl;
import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RemoteAgentConfigAdapterUtilTest {
    private static final String CODE_SETTING = "{\"code\":1000,\"data\":{"
            + "\"user_rules\":[{\"app_id\":\"7\",\"name\":\"uid\",\"type\":\"Header\",\"sessionDataType\":\"N.A\",\"sessionExpression\":\"N.A\"},"
            + "{\"app_id\":\"7\",\"name\":\"user\",\"type\":\"Session\",\"sessionDataType\":\"Object\",\"sessionExpression\":\"getName()\"}],"
            + "\"business_rules\":[{\"rule_type\":\"Uri\",\"business_id\":42,\"uri\":\"/order/*\",\"match_type\":\"REGEX\",\"http_method\":\"POST\","
            + "\"custom_rules\":[{\"type\":\"Header\",\"data\":[{\"name\":\"x-shop\",\"value\":\"1\",\"operator\":\"equals\",\"sessionDataType\":\"N.A\"}]}]},"
            + "{\"rule_type\":\"Thread\",\"business_id\":43,\"custom_rules\":[{\"type\":\"ThreadName\",\"scope\":\"Specific\",\"threadsList\":[\"worker-1\"]}]}],"
            + "\"stack_settings\":{\"min_time\":\"20\",\"stack_level\":\"300\"},"
            + "\"black_white_settings\":{\"black_white_list\":\"2\",\"black_list\":\"com.a\",\"white_list\":\"N.A\"},"
            + "\"unknown_section\":{}}}";

    @After
    public void tearDown() {
        ServerConfigImpl.getInstance().reset();
    }

    @Test
    public void codeSettingJsonIsAdaptedAndMappedToSettings() {
        // as ServerConfigMonitorImpl reads the reply
        RemoteSyncConfigAdpater reply = JSONUtil.parseAsBean(CODE_SETTING.replace("\"N.A\"", "\"\""), RemoteSyncConfigAdpater.class);
        RemoteAgentConfig config = new RemoteAgentConfigAdapterUtil().adapt(reply);

        RemoteBusiIdConfig[] users = config.getBusiIds();
        assertEquals(2, users.length);
        assertEquals("7", users[0].getAppId());
        assertArrayEquals(new String[]{"uid"}, users[0].getHeader());
        assertEquals(RemoteSessionParamType.Object, users[1].getSession()[0].getSessionDataType());
        assertEquals("getName()", users[1].getSession()[0].getSessionExpression());

        RemoteKeyTransConfig uri = config.getKeyTrans()[0];
        assertEquals(RemoteKeyTransRuleType.Uri, uri.getRuleType());
        assertEquals(42, uri.getId());
        assertEquals(RemoteKeyTransURLType.regex, uri.getUrlType());
        assertEquals(RemoteKeyTransMethod.post, uri.getMethod());
        assertEquals(RemoteKeyTransSymbol.equals, uri.getHeader()[0].getSymbol());
        assertNull("N.A reads as no type", uri.getHeader()[0].getSessionDataType());
        RemoteKeyTransConfig thread = config.getKeyTrans()[1];
        assertEquals(RemoteThreadType.Specific, thread.getScope());
        assertEquals(Arrays.asList("worker-1"), thread.getThreadsList());

        ServerConfigImpl.getInstance().parse(config);
        Properties server = ServerConfigImpl.getInstance().getProperties();
        assertEquals("300", server.getProperty("tracer.max.stacks"));
        assertEquals("2", server.getProperty("tracer.stack.mode"));
        assertEquals("", server.getProperty("tracer.stack.white"));
    }

    @Test
    public void aRuleThatDoesNotConvertLeavesTheLaterSectionsRead() {
        String reply = "{\"code\":1000,\"data\":{"
                + "\"user_rules\":[{\"app_id\":\"7\",\"name\":\"user\",\"type\":\"Session\",\"sessionDataType\":\"Map\"}],"
                + "\"business_rules\":[{\"rule_type\":\"Uri\",\"business_id\":42,\"uri\":\"/order\",\"match_type\":\"equals\"}],"
                + "\"stack_settings\":{\"min_time\":\"20\",\"stack_level\":\"300\"}}}";
        RemoteAgentConfig config = new RemoteAgentConfigAdapterUtil().adapt(JSONUtil.parseAsBean(reply, RemoteSyncConfigAdpater.class));

        assertNull(config.getBusiIds());
        assertNull("no http_method", config.getKeyTrans());
        assertEquals("300", config.getStack_settings().getStack_level());
    }
}
