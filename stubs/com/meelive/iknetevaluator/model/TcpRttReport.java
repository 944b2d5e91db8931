// Stand-in for the Inke net-quality evaluator's RTT sample (not served).
package com.meelive.iknetevaluator.model;

public class TcpRttReport {
    public final double rtt; // mills

    public TcpRttReport(double rtt) {
        this.rtt = rtt;
    }
}
