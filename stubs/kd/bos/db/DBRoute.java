// Stand-in for the platform's database routes: this node has one database.
package kd.bos.db;

public enum DBRoute {
    basedata
}
