/*
 * Queues resources and loads them in order on a low-priority daemon thread, while render draws a
 * spinning loading image and the current message in a 2D pixel view. start launches the thread
 * once and shuts the host's error handler down; run loads each queued item, then clears the queue
 * and message and starts the error handler again.
 */
package it.oblalor.javagl.resource;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.util.TextureLoader;

import java.awt.Dimension;
import java.io.IOException;
import java.util.LinkedList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

public final class ResourceLoader implements Runnable {

	private RenderHost host;

	private LinkedList pending;

	private String message;

	private int textureId;

	/**
	 * Non-null only while a load thread runs; volatile so isRunning sees changes made by that
	 * thread.
	 */
	private volatile Thread thread;

	public ResourceLoader(RenderHost renderHost) throws IOException {
		this.host = renderHost;
		this.pending = new LinkedList();
		this.message = null;
		this.textureId = TextureLoader.loadTexture("sys/loading.png");
		this.thread = null;
	}

	public final boolean isRunning() {
		return this.thread != null;
	}

	/**
	 * Returns its argument so callers can keep a reference; run rereads the queue size each pass,
	 * so items appended during loading are still picked up.
	 */
	public final Resource add(Resource resource) {
		this.pending.add(resource);
		return resource;
	}

	public final void render(RenderHost renderHost) {
		Dimension size = renderHost.getSize();

		int width = size.width;
		int height = size.height;
		int halfWidth = width / 2;
		int halfHeight = height / 2;

		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glEnable(GL11.GL_CULL_FACE);

		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glViewport(0, 0, width, height);
		// Bottom is height and top is 0, so y grows downward and coordinates match window pixels.
		GLU.gluOrtho2D(0F, width, height, 0F);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();

		// The message is centered horizontally, 64 pixels below the screen center.
		if (this.message != null && this.message.length() > 0) {
			int stringSize = renderHost.getBitmapFont().getStringWidth(this.message);
			renderHost.getBitmapFont().drawString(halfWidth - stringSize / 2,
					halfHeight + 64, this.message);
		}

		GL11.glPushMatrix();
		// The cast to int applies before the division; the angle advances one degree every 2 ms.
		int angle = (int) System.currentTimeMillis() / 2 % 360;
		// Translating to the center, rotating, then translating back spins the image about the
		// screen center.
		GL11.glTranslatef(halfWidth, halfHeight, 0f);
		GL11.glRotatef(angle, 0f, 0f, 1f);
		GL11.glTranslatef(-halfWidth, -halfHeight, 0f);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.textureId);
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		// A 128×128 quad centered on screen; texture v runs opposite to y to match the flipped
		// axis.
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0.0f, 1.0f);
		GL11.glVertex3f(halfWidth - 64, halfHeight + 64, 0.0f);
		GL11.glTexCoord2f(1.0f, 1.0f);
		GL11.glVertex3f(halfWidth + 64, halfHeight + 64, 0.0f);
		GL11.glTexCoord2f(1.0f, 0.0f);
		GL11.glVertex3f(halfWidth + 64, halfHeight - 64, 0.0f);
		GL11.glTexCoord2f(0.0f, 0.0f);
		GL11.glVertex3f(halfWidth - 64, halfHeight - 64, 0.0f);
		GL11.glEnd();
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();

	}

	/**
	 * The first IOException stops the loop, and the remaining resources are dropped. The finally
	 * block always clears the queue and the message and ends the error handler's shutdown/startup
	 * bracket.
	 */
	public final void run() {
		try {
			for (int i = 0; i < this.pending.size(); i++) {
				try {
					// Pauses 25 ms before each item; an interrupt is ignored and loading
					// continues.
					Thread.sleep(25L);
				} catch (InterruptedException exception) {
				}
				Resource resource = (Resource) this.pending.get(i);
				resource.load(host);
			}
		} catch (IOException exception) {
			this.host.reportLoadError(exception);
		} finally {
			// A new empty queue replaces the old one, so items not reached after an error are not
			// retried.
			this.pending = new LinkedList();
			this.message = null;
			this.thread = null;
			this.host.getErrorHandler().startup();
		}
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final void start() {
		// Calling start while loading is already running does nothing.
		if (this.thread != null) {
			return;
		}
		this.host.getErrorHandler().shutdown();
		this.thread = new Thread(this);
		// Daemon, so an unfinished load does not keep the JVM alive.
		this.thread.setDaemon(true);
		this.thread.setPriority(Thread.MIN_PRIORITY);
		this.thread.start();
	}

}
