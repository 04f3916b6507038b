/* Stand-in for the GCloud core native library of the game engine: empty, it only has to load. */
