/*
 * Stand-in for PEAK's native PCAN-Basic library, which PCAN loads with
 * System.loadLibrary("PCANBasic"). The Java stand-in in peak/can/basic does all the work, so this
 * library holds nothing; the build compiles it to target/native/libPCANBasic.so.
 */
