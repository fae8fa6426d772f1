// Stand-in for the sensor SDK: only the code that ZKFPService reads. On a real sensor the vendor's jar
// is used instead.
package com.zkteco.biometric;

public class FingerprintSensorErrorCode {
    public static final int ZKFP_ERR_OK = 0;
}
