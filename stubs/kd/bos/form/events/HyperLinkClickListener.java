// Stand-in for the host platform's API: listens for clicks on hyperlink cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
