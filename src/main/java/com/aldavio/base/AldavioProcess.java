package com.aldavio.base;

/**
 * Which kind of process this JVM runs as. Until a start-up sets it the process code is null
 * (unknown), and every is... check answers false.
 */
public class AldavioProcess {

    public enum ProcessCode {
        CLIENT, FACELESS_CLIENT, TRADE_MONITOR, BASKET_SERVER, STRATEGY_SERVER, APP_SERVER, CONFIG_MANAGEMENT
    }

    private static final AldavioProcess INSTANCE = new AldavioProcess();

    private volatile ProcessCode processCode;

    private AldavioProcess() {
    }

    public static AldavioProcess getInstance() {
        return INSTANCE;
    }

    public ProcessCode getProcessCode() {
        return processCode;
    }

    public void setProcessCode(ProcessCode processCode) {
        this.processCode = processCode;
    }

    public boolean isClient() {
        return processCode == ProcessCode.CLIENT;
    }

    public boolean isFaceLessClient() {
        return processCode == ProcessCode.FACELESS_CLIENT;
    }

    public boolean isTradeMonitor() {
        return processCode == ProcessCode.TRADE_MONITOR;
    }

    public boolean isBasketServer() {
        return processCode == ProcessCode.BASKET_SERVER;
    }

    public boolean isStrategyServer() {
        return processCode == ProcessCode.STRATEGY_SERVER;
    }

    public boolean isAppServer() {
        return processCode == ProcessCode.APP_SERVER;
    }
}
