// Stand-in for the Tencent MTA statistics SDK (com.tencent.stat), which is not served by any
// reachable registry. The stand-in StatService never throws it.
package com.tencent.stat;

public class MtaSDkException extends Exception {
}
