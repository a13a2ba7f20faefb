// Stand-in for the panorama renderer's PLILoader type (named in listener callbacks only).
package com.tortelio.loaders;

public interface PLILoader {
}
