/*
 * Stand-in for the Hyperspace mod library libhyperspace.so. The real library is outside code
 * and is not rebuilt; this one only has to load with dlopen, as the engine stand-in loads it
 * when the app hands it a Hyperspace library path.
 */
const char *hyperspace_version(void) {
    return "stand-in";
}
