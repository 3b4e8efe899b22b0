final class AccountRecord {
    private String text;
    private int[] separatorOffsets;

    public AccountRecord(AccountManager m, String recordText) {
        this.text = recordText.replace('\n', ' ').trim();
        this.separatorOffsets = new int[5];
        this.separatorOffsets[4] = 0;
        int counter = 0;
        for (int i = 0; i < recordText.length(); ++i) {
            if (recordText.charAt(i) != '\u0001') continue;
            this.separatorOffsets[counter++] = i;
        }
        if (this.separatorOffsets[4] == 0) {
            this.separatorOffsets[4] = recordText.length();
        }
    }

    public final String getAccountName() {
        return this.text.substring(0, this.separatorOffsets[0]).trim();
    }

    public final String getServiceName() {
        return this.text.substring(this.separatorOffsets[0] + 1, this.separatorOffsets[1]).trim();
    }

    public final String getUsername() {
        return this.text.substring(this.separatorOffsets[1] + 1, this.separatorOffsets[2]).trim();
    }

    public final String getPassword() {
        try {
            return this.text.substring(this.separatorOffsets[2] + 1, this.separatorOffsets[3]).trim();
        } catch (Exception exception) {
            return this.text.substring(this.separatorOffsets[2]).trim();
        }
    }

    public final String getNotes() {
        try {
            if (this.separatorOffsets[3] == 0) {
                return "";
            }
            return this.text.substring(this.separatorOffsets[3] + 1).trim();
        } catch (Exception exception) {
            return "";
        }
    }
}
