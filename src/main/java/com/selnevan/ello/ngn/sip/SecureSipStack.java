/*
 * Extends the native SIP stack wrapper to keep its own stack and IPsec tunnel state, set default
 * headers, audio gain and codecs when built, and refresh DNS servers before starting or opening a
 * tunnel. The start, stop, ipsecOpenTunnel and ipsecCloseTunnel methods each arm the shared stop
 * timer with 1000 * FeatureFlags.timeoutSeconds milliseconds before handing off to the superclass.
 * DNS servers come from Android system properties, read by reflection, and are pushed into the
 * stack after the old list is cleared. The lifecycle methods set STARTING, STOPPING and
 * TUNNEL_CLOSING; every other state arrives through the public setters.
 */
package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.api.IpVersionResolver;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;

/**
 * The stack handles the SIP signaling and SIP Security.
 */
public final class SecureSipStack extends SipStack
{
	/**
	 * Starts at NONE; start and stop set it, and any other value comes from callers through
	 * setState.
	 */
	private StackState state;
	private TunnelState tunnelState;
	/**
	 * Resolved once per instance from the Engine singleton; start needs its connectWifi to
	 * succeed, and stop releases its network lock.
	 */
	private final IpVersionResolver lifecycle = Engine.getInstance().getIpVersionResolver();
	/**
	 * Name of the compartment now registered with the native stack, so the next setter call can
	 * remove it.
	 */
	private String sigCompCompartment;

	public SecureSipStack(SipCallback callback, String realm, String impi, String impu) {
		super(callback, realm, impi, impu);

        state = StackState.NONE;
        tunnelState = TunnelState.INIT;

        final CarrierRules host = AppLibRegistry.getAppHost();
        final String userAgent = String.format("IxvoliaUA/%s", NgnAppInfo.getVersionName());

        DebugLog.logDebug("NgnSipStack", (new StringBuilder()).append("uastr = ").append(userAgent).toString());
        super.addHeader("Allow", "INVITE, ACK, CANCEL, UPDATE, BYE, MESSAGE, OPTIONS, NOTIFY, PRACK, REFER");
        super.addHeader("User-Agent", userAgent);
        // Stream type 0 is the Android voice call stream; its maximum volume becomes the stored
        // downlink gain only when it is not negative, and a failed commit is logged, not thrown.
        int maxDownLoadVolume = NgnAppInfo.getAudioManager().getStreamMaxVolume(0);
        DebugLog.logDebug("SmartChat:NgnSipStack", (new StringBuilder()).append(" dl gain initialized to ").append(maxDownLoadVolume).toString());
        if(maxDownLoadVolume >= 0)
        {
            Engine.getInstance().getSettings().putInt(ConfigKeys.AUDIO_DL_GAIN, maxDownLoadVolume);
            if(!Engine.getInstance().getSettings().commit())
            {
            	DebugLog.logWarn("SmartChat:NgnSipStack", "Failed to Commit() dl audio gain");
            }
        }

        // Codecs come from settings, falling back to the configured default when none is stored.
        SipStack.setCodecs_2(Engine.getInstance().getSettings().getInt(ConfigKeys.MEDIA_CODECS, ConfigKeys.DEFAULT_MEDIA_CODECS));
        if(host != null)
        {
            host.start();
        } else
        {
        	DebugLog.logWarn("SmartChat:NgnSipStack", "CarrierRuleInstance is null");
        }
	}
	
	/**
	 * Applies fixed DNS limits (two entries, timeout 5, query type 1, the DNS A record) only when
	 * a carrier rules host exists; otherwise it leaves the stack untouched and returns false,
	 * which the callers here ignore.
	 */
	private boolean configureDns(boolean flag)
    {
        final CarrierRules host = AppLibRegistry.getAppHost();
        if(host != null)
        {
            super.setMaxDnsEntries(2);
            super.setConnectionTimeout(5);
            super.setDnsQtype(1);
        } else
        {
            DebugLog.logDebug("setDNSParameters", "ICarrierRules instance is null ");
            return false;
        }

        return true;
    }

    private void updateDnsServers()
    {
        DebugLog.logDebug("SmartChat:NgnSipStack", "updateDNSServer enter");
        DebugLog.logDebug("SmartChat:NgnSipStack", "updateDNSServer delete the dns entries");
        // Clears the previous list first so servers from an earlier network do not pile up across
        // restarts.
        super.deleteDnsServers();
        Class class1 = null;
        try
        {
            class1 = Class.forName("android.os.SystemProperties");
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            classnotfoundexception.printStackTrace();
        }
        Method method = null;
        try
        {
            method = class1.getMethod("get", new Class[] {
                java.lang.String.class
            });
        }
        catch(NoSuchMethodException nosuchmethodexception)
        {
            nosuchmethodexception.printStackTrace();
        }
        final ArrayList arraylist = new ArrayList();
        // Queried in this order, so the stack's server order follows net.dns1 through net.dns4.
        final String as[] = {
            "net.dns1", "net.dns2", "net.dns3", "net.dns4"
        };
        String as1[] = as;
        int len = as1.length;
        for(int i = 0; i < len; i++)
        {
            final String s = as1[i];
            String s1 = null;
            try
            {
                // SystemProperties.get is static, so the receiver is null; if the call throws, the
                // trace is printed and s1 stays null, so that property is skipped.
                s1 = (String)method.invoke(null, new Object[] {
                    s
                });
            }
            catch(IllegalAccessException illegalaccessexception)
            {
                illegalaccessexception.printStackTrace();
            }
            catch(IllegalArgumentException illegalargumentexception)
            {
                illegalargumentexception.printStackTrace();
            }
            catch(InvocationTargetException invocationtargetexception)
            {
                invocationtargetexception.printStackTrace();
            }
            if(s1 != null)
            {
                s1 = s1.trim();
            }
            if(s1 != null && !"".equals(s1) && !arraylist.contains(s1) && !s1.equals("0.0.0.0") && !s1.isEmpty())
            {
                arraylist.add(s1);
                DebugLog.logInfo("SmartChat:NgnSipStack", (new StringBuilder()).append("dns ip addr value = ").append(s1).toString());
                super.addDnsServer(s1);
            }
        }

        DebugLog.logDebug("SmartChat:NgnSipStack", "updateDNSServer leave");
    }
	
	public final StackState getState()
    {
        return state;
    }

    public final void setTunnelState(TunnelState tunnelstate)
    {
        tunnelState = tunnelstate;
    }

    public final void setState(StackState stackstate)
    {
        state = stackstate;
    }

    public final void setSigCompCompartment(String s)
    {
        // Compares by reference, so a different String instance with the same text removes the old
        // compartment and adds the new one again; passing null removes the current one and adds
        // none.
        if(sigCompCompartment != null && sigCompCompartment != s)
        {
            super.removeSigCompCompartment(sigCompCompartment);
        }
        sigCompCompartment = s;
        if(sigCompCompartment != null)
        {
            super.addSigCompCompartment(sigCompCompartment);
        }
    }

    public final TunnelState getTunnelState()
    {
        return tunnelState;
    }

    public final String getSigCompCompartment()
    {
        return sigCompCompartment;
    }

    @Override
    public final boolean ipsecAddCertificate(String s)
    {
        return super.ipsecAddCertificate(s);
    }
    
    @Override
    public final boolean ipsecCloseTunnel()
    {
        // Marked closing before the native call, so the state changes even if the close fails.
        tunnelState = TunnelState.TUNNEL_CLOSING;
        // For example, a timeoutSeconds of 30 gives 30000 ms for the stop timer.
        long closeTunnelTime = 1000 * FeatureFlags.timeoutSeconds;
        DebugLog.logDebug("SmartChat:NgnSipStack",(new StringBuilder()).append("Calling IPSEC Close Tunnel ").append(closeTunnelTime).toString());
        IxvoliaTimerHandler.getInstance().manageStackStopTimer(true, closeTunnelTime);
        return super.ipsecCloseTunnel();
    }

    @Override
    public final boolean ipsecOpenTunnel(String s, String s1, String s2, String s3, String s4, String s5, boolean flag)
    {
        long openTunnelTime = 1000 * FeatureFlags.timeoutSeconds;
        DebugLog.logDebug("SmartChat:NgnSipStack",(new StringBuilder()).append("Calling IPSEC OPen Tunnel ").append(openTunnelTime).toString());
        IxvoliaTimerHandler.getInstance().manageStackStopTimer(true, openTunnelTime);
        // DNS is reconfigured ahead of the tunnel only when the feature status is 0.
        if(FeatureFlags.getStatus() == 0)
        {
        	configureDns(true);
        	updateDnsServers();
        }
        return super.ipsecOpenTunnel(s, s1, s2, s3, s4, s5, flag);
    }

    @Override
    public final boolean ipsecSetTLSCertificates(String s, String s1, String s2, String s3, String s4)
    {
        return super.ipsecSetTLSCertificates(s, s1, s2, s3, s4);
    }

    @Override
    public final boolean setXpressIPSecParametersForPh1(String s, String s1, String s2, int i, int j)
    {
        return super.setXpressIPSecParametersForPh1(s, s1, s2, i, j);
    }

    @Override
    public final boolean setXpressIPSecParametersForPh2(String s, String s1, int i, int j)
    {
        return super.setXpressIPSecParametersForPh2(s, s1, i, j);
    }
    
    @Override
    public final boolean start()
    {
        // Returns false with state unchanged and no timer armed when the Wi-Fi connection cannot
        // be made.
        if(!lifecycle.connectWifi())
        {
            return false;
        }
        state = StackState.STARTING;
        long startTime = 1000 * FeatureFlags.timeoutSeconds;
        IxvoliaTimerHandler.getInstance().manageStackStopTimer(true, startTime);
        configureDns(false);
        // With the tunnel up, the DNS list already in the stack is kept rather than reloaded from
        // system properties.
        if(tunnelState != TunnelState.TUNNEL_UP)
        	updateDnsServers();
        boolean flag = super.start();
        return flag;
    }
    
    @Override
    public final boolean stop()
    {
        // The network lock is released and STOPPING set before the native stop, whatever that call
        // returns.
        lifecycle.releaseNetworkLock2();
        state = StackState.STOPPING;
        long stopTime = FeatureFlags.timeoutSeconds * 1000;
        DebugLog.logDebug("SmartChat:NgnSipStack",(new StringBuilder()).append("Requesting to stop stack in ").append(stopTime).toString());
        IxvoliaTimerHandler.getInstance().manageStackStopTimer(true, stopTime);
        return super.stop();
    }
    
    /**
     * IPsec tunnel phases; only TUNNEL_CLOSING is set inside this class, and the rest come from
     * setTunnelState.
     */
    public enum TunnelState
    {
        INIT,TUNNEL_ONGOING,TUNNEL_UP,TUNNEL_CLOSING,TUNNEL_DOWN;
    }
    
	/**
	 * Stack lifecycle phases; start and stop set STARTING and STOPPING, and setState supplies the
	 * others.
	 */
	public enum StackState
    {
        NONE,STARTING,STARTED,STOPPING,STOPPED,DISCONNECTED;
    }
}
