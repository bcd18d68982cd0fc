/*
 * Integer packet codes, split into single digits and multiples of ten.
 */
package net.quasanor.prometheus.detexcore.tracker.net.packet;

public interface Packet {

    int L = 0, D = 1, B = 3, M = 4, I = 5;

    int AD = 10, AB = 20, AM = 30, AI = 40;

}
