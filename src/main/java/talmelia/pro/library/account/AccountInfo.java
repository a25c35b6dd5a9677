/*
 * Holds one user's account fields as public, mutable values, with strings starting empty and
 * numbers at zero; clearPending empties the pending code and its timestamp together, and the
 * constructor calls it.
 */
package talmelia.pro.library.account;

public class AccountInfo {

    public String userId = "";
    public String displayName = "";
    public String email = "";
    public String country = "";
    public String fullName = "";
    public String pendingCode = "";
    public long pendingSince = 0;
    public String phone = "";
    public int level;
    public String status = "";
    public int score;
    public String password = "";
    public String sessionKey = "";
    public boolean hasPhoto = false;
    public int subscriptionStatus = 0;

    public AccountInfo(){
        userId = "";
        displayName = "";
        country = "";
        email = "";
        fullName = "";
        phone = "";
        level = 0;
        status = "";
        score = 0;
        clearPending();
    }

    public void clearPending(){
        pendingCode = "";
        pendingSince = 0;
    }

    /**
     * Text before the first space of the trimmed name: " Ana Lima" gives "Ana", and an empty name
     * gives "".
     */
    public String getFirstName(){
        String[] parts = fullName.trim().split(" ");
        return parts[0];
    }

}
