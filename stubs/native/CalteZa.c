/* Stand-in for the CalteZa native library (the game engine's launcher side). */
#include <jni.h>
