/* Stand-in for the engine library file libCyvilorLib.so as the update server delivers it: an
   empty shared library, so that System.load finds a library to load. The native methods
   themselves are taken by the Robolectric shadow CyvilorLib.java beside this file. */
int CyvilorLib_standin = 1;
