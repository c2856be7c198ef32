/*
 * Runs a GuruAgentFunction on its own thread, and gives a main entry point that reads a CFF file,
 * builds the function from it and starts it in the background. The function is set once in the
 * constructor and executed by run().
 */
package ri.core.guruagent;

import java.io.File;
import java.io.FileReader;

import ri.core.cff.CffReader;

public class AgentThread extends Thread {
	private GuruAgentFunction _agentFunction = null;
	
	public AgentThread(GuruAgentFunction agentFunction) {
		_agentFunction = agentFunction;
	}

	@Override
	public void run() {
		// A null function makes the thread end at once without doing anything.
		if(_agentFunction != null) {
			_agentFunction.doExecute(false);
		}
	}
	
	@Override
	public String toString() {
		return "Agent Thread, Function=" + _agentFunction;
	}

	public static void main(String[] args) {
		String filename = args.length > 0 ? args[0] : "/Users/sampleuser/Documents/workspace21a/GuruApplication/GFKF0X2A_GuruAgent/StdfCopyTest.cff";

		GuruAgent_NEW guruAgent = new GuruAgent_NEW(true, false);
		File file = new File(filename);
		// The reader is closed as soon as the try block ends, right after start() returns, so the
		// function must be fully built from it before then; the new thread holds only the
		// function, not the reader.
		try (FileReader fileReader = new FileReader(file)) {
			CffReader din = new CffReader(fileReader);
			GuruAgentFunction agentFunction = guruAgent.createInitializeFromCff(din);
			if(agentFunction == null) {
				System.out.println("Error. No agent function created");
				return;
			}
			agentFunction.setAgentTitle(file.getName());
			AgentThread agentThread = new AgentThread(agentFunction);
			System.out.println("\nRunning agent function:");
			System.out.println("-------------------------------------------");
			System.out.println(agentFunction+"");
			System.out.println("-------------------------------------------\n");
			// start() returns at once, so main leaves the try block while the agent function keeps
			// running on the new thread.
			agentThread.start();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
