// Stand-in for the bottom bar library's tab listener, which no registry here serves.
package com.roughike.bottombar;

public interface k {
    // a tap on another tab
    void a(int id);

    // a tap on the selected tab
    void b(int id);
}
