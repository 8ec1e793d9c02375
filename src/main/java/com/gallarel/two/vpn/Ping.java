package com.gallarel.two.vpn;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Ping {
    /**
     * Returns the round-trip time in milliseconds for one echo, or 1000 when the command fails or
     * its output cannot be parsed.
     */
    public Float ping(String ping_ip_addr) {

        Float ping = Float.valueOf(1000);
        Process process = null;
        try {
            // the address is passed as a single argument so it cannot add options to the command
            String[] ping_command = {"ping", "-c", "1", "-w", "1", ping_ip_addr};

            process = Runtime.getRuntime().exec(ping_command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int i;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            // Reads until end of stream, so all output is collected before parsing.
            while ((i = reader.read(buffer)) > 0) {
                output.append(buffer, 0, i);
            }
            reader.close();
            // The second output line is the reply, e.g. "64 bytes from ...: icmp_seq=1 ttl=57
            // time=23.4 ms" gives 23.4. With no reply, indexing throws and 1000 is kept.
            String[] info = output.toString().split("\n")[1].split("time=");
            String response_time = info[1];
            Log.i("Pinger", "Ping: " + info[1]);
            ping = Float.parseFloat(response_time.split(" ")[0]);
            Log.i("Pinger", ping.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // ends the command and closes its streams, also when reading failed
            if (process != null) process.destroy();
        }
        return ping;
    }
}
