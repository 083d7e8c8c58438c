/*
 * Declares the contract for process-wide OpenGL state built on JOGL: a global lock, a shared
 * context, host and GPU vendor checks, driver limits and extensions, and factories for GL contexts
 * and AWT canvases.
 */
package ch.welrorel.javie.core.services;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import com.jogamp.opengl.GLCapabilitiesImmutable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.awt.GLCanvas;

public interface GLGlobal {
    /**
     * A ReentrantLock lets the thread that holds it lock it again without blocking, so each lock
     * call needs its own matching unlock.
     */
    public ReentrantLock getGlobalLock();
    public String getInitError();
    
    public GLContext getSharedContext();
    public boolean isMacOSX();
    public boolean isWindows();
    public boolean isIntel();
    public boolean isAmdAti();
    public boolean isNvidia();
    public boolean isRadeonHD5k6k();
    
    public String getDriverVersion();
    public int getMaxSamples();
    public int getMaxTextureImageUnits();
    public Set<String> getExtensions();
    public String getReport();
   
    public void enterPoolMode(int poolSize);

    public GLContext createContext();
    public void destroyContext(GLContext ctx);

    public GLCapabilitiesImmutable getCanvasCapabilities();
    public void setCanvasCapabilities(GLCapabilitiesImmutable caps);
    public GLCanvas createCanvas();
}
