module nadir

go 1.19
