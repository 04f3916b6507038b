/* Stand-in for the Apollo native network library of the game engine: empty, it only has to load. */
