/* Stand-in for the engine's nettool native library: empty, it only has to load. */
