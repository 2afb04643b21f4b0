function palioTest() { return 1; }
