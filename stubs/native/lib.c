/*
 * Stand-in for the mod's native library, which NativeLoaderActivity.ll() loads by the empty name
 * "" (lib.so on Linux) and which can't be had here. It is empty: loading it is all that ll() does.
 * The build compiles it into target/native/lib.so, on the tests' java.library.path.
 */
