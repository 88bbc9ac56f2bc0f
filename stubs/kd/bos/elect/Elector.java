// Stand-in for the platform's master election.
package kd.bos.elect;

public interface Elector {
    boolean isMaster();
}
