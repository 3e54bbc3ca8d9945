console.log("bundled build, live update 1");
