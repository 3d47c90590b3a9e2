The page's files are resolved against this file: they sit beside it.
