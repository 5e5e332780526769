/*
 * Kills every running process whose command line contains a given text, using the process list
 * from JProcesses, and reports whether at least one process matched.
 */
package com.telnonor.spark;

import java.util.List;

import org.jutils.jprocesses.JProcesses;
import org.jutils.jprocesses.model.ProcessInfo;

public class KillProcessByCommandName {


    public static boolean stop(String queryToLookFor) {
        boolean killedAtLeastOne = false;
        List<ProcessInfo> processesList = JProcesses.getProcessList();
        int countOfProcessKilled = 0;
        for (ProcessInfo processInfo : processesList) {
            // This is a plain substring test, so an empty search text matches every listed
            // process.
            if (processInfo.getCommand().contains(queryToLookFor)) {
                JProcesses.killProcess(Integer.parseInt(processInfo.getPid()));
                countOfProcessKilled++;
            }
        }
        // The count is used only to build the boolean result, and true means at least one kill was
        // requested.
        if (countOfProcessKilled > 0) {
            killedAtLeastOne = true;
        }
        return killedAtLeastOne;
    }
}
