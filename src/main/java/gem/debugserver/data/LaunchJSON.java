/*
 * Turns the launch arguments map into typed settings. Workspace, output, path (the .gemp file) and
 * gemplayer are required; if any is missing, or a path string fails to parse, an error is logged
 * and verified stays false. Port and executable are optional. Callers should check isVerified
 * before relying on the accessors, since a failed parse can leave some fields set and others null.
 */
package gem.debugserver.data;

import gem.debugserver.LOGGER;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class LaunchJSON {

	boolean verified = false;
	
	Path workspace = null;
	Path output = null;
	Path executable = null;
	Path gemp = null;
	String port = null;
	Boolean gemplayer;
	Boolean noDebug;
	
	private LaunchJSON()
	{
	}
	public LaunchJSON(Map<String, Object> args)
	{
		this();
		// Values must be Strings, or Booleans for gemplayer and noDebug, to pass the casts below.
		Object	port = args.get("port"),
				exe = args.get("executable"),
				workspace = args.get("workspace"),
				output = args.get("output"),
				gemp = args.get("path"),
				gemplayer = args.get("gemplayer"),
				noDebug = args.get("noDebug");
		// noDebug is resolved before any required check, so it holds even when verification fails.
		if(noDebug != null)
			this.noDebug = (Boolean)noDebug;
		else
			this.noDebug = false;
			
		if(workspace == null) {
			LOGGER.error("launch.json: No workspace folder selected.");
			return;
		}
		
		if(output == null) {
			LOGGER.error("launch.json: No output folder selected.");
			return;
		}
		
		if(gemp == null) {
			LOGGER.error("launch.json: No path to .gemp selected.");
			return;
		}
		
		// gemplayer is stored only when present; otherwise it stays null and useGemPlayer reports
		// false.
		if(gemplayer == null)
		{
			LOGGER.error("launch.json: No GEMplayer selection.");
			return;
		}
		else
			this.gemplayer = (Boolean)gemplayer;
		
		if(port != null) this.port = (String)port;
		
		// Paths are assigned only after every required key is present. If the executable fails to
		// parse, output, workspace and gemp are already set but verified stays false.
		try {
			this.output = Paths.get((String) output);
			this.workspace = Paths.get((String)workspace);
			this.gemp = Paths.get((String) gemp);
			if(exe != null) executable = Paths.get((String) exe);
		} catch (InvalidPathException e) {
			LOGGER.error("launch.json: Failed to parse path strings");
			return;
		}
		this.verified = true;
	}
	
	public boolean isVerified() {
		return this.verified;
	}
	
	/**
	 * Both flags read as false when their field is null.
	 */
	public boolean useGemPlayer() {
		if(gemplayer == null) return false;
		return this.gemplayer;
	}
	
	public boolean runWithoutDebug() {
		if(noDebug == null) return false;
		
		return this.noDebug;
	}
	
	public Path Workspace() {
		return this.workspace;
	}
	
	public String Port() {
		return this.port;
	}
	
	public Path Output() {
		return this.output;
	}
	
	public Path Gemp() {
		return this.gemp;
	}
	
	public Path Executable() {
		return this.executable;
	}
	
	
}
