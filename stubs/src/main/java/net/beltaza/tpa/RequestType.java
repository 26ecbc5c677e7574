/*
 * Part of the stand-in TPA plugin: the two kinds of teleport request.
 */
package net.beltaza.tpa;

public enum RequestType {
    TPA, TPAHERE
}
