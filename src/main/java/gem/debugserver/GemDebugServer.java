package gem.debugserver;

import java.io.PrintStream;

import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.jsonrpc.Launcher;

/**
 * Start class: serves the Debug Adapter Protocol on stdin/stdout, as an IDE starts the adapter.
 */
public class GemDebugServer {

	public static void main(String[] args) {
		// stdout carries only DAP messages; anything else printed goes to stderr.
		PrintStream dapOut = System.out;
		// Swapped before the launcher exists, so nothing printed later can mix stray bytes into
		// the DAP stream on the saved stdout.
		System.setOut(System.err);

		GemDebugAdapter adapter = new GemDebugAdapter();
		Launcher<IDebugProtocolClient> launcher = DSPLauncher.createServerLauncher(adapter, System.in, dapOut);
		adapter.connect(launcher.getRemoteProxy());
		launcher.startListening();
	}
}
