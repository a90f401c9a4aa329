/** All tests draw for real (and so share one Robolectric sandbox, and one backend stand-in). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package de.evlator.gwo.app;

import org.robolectric.annotation.GraphicsMode;
