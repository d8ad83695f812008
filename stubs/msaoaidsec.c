/* Stand-in for the MSA OAID SDK's native library (libmsaoaidsec.so): Advert.applicationCreate
 * loads it by name; the OAID reads go through the stand-in OAID library in stubs/java. */
int msaoaidsec_stub(void) { return 0; }
